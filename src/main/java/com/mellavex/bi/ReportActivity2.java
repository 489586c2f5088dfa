/*
 * A distinct subclass that inherits all behaviour of ReportActivity unchanged.
 */
package com.mellavex.bi;

public class ReportActivity2 extends ReportActivity {
}
