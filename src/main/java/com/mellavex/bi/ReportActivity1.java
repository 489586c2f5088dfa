/*
 * ReportActivity under its own class name, with no added behaviour.
 */
package com.mellavex.bi;

public class ReportActivity1 extends ReportActivity {
}
