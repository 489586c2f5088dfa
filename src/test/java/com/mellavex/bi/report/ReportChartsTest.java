/*
 * Checks that the report page's chart, map and image calls on the bridge give the expected markup,
 * cache ids and file paths, that a picture chart is written as a PNG, and that with the server
 * stopped the same calls give the same answers from the device. The test opens the first report
 * through ReportScreen, takes the chart and map cache ids from the report JSON, and calls the
 * bridge as index.html would.
 */
package com.mellavex.bi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.esenutil.FileType;
import com.mellavex.bi.JavascriptInterface4Bi;
import com.mellavex.bi.ReportActivity;
import com.mellavex.file.FileUtil;
import com.mellavex.util.ImageUtil;
import com.mellavex.util.Util;

/**
 * Charts, maps and images inside a report. A class of its own: ImageUtil fixes its folder from the server id when
 * it is first used, which the report processes do once each, and here each test has a new server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportChartsTest extends ReportScreen {

	/** Job 5: charts, maps and images the page asks for are fetched once and then read from the report's folder. */
	@Test
	public void chartsMapsAndImages() throws Exception {
		ReportActivity a = open();
		// The report JSON the bridge hands the page holds the chart and map lists under "rpt",
		// each entry with the cacheid the page passes back.
		JSONObject rpt = new JSONObject(bridge(a).getRptJsonStr()).getJSONObject("rpt");
		JavascriptInterface4Bi js = bridge(a);
		String trend = rpt.getJSONArray("charts").getJSONObject(0).getString("cacheid");
		String map = rpt.getJSONArray("maps").getJSONObject(0).getString("cacheid");
		// The map differs from the trend chart only in the fifth argument, "true", which gives map
		// markup instead of chart markup; both are asked at 300 by 200.
		String[] got = { js.getChartStringLine(trend, "300", "200", "false", "false"), js.getChartStringLine(map, "300", "200", "false", "true"),
				js.getZgResult("B2", MONTH, "240,200", "1月,2月", "bar", "销售额", "月度销售", "2024", "B", "false", "300", "200"),
				js.getQXMapResult(MONTH, "trend", "300", "200", "qx_trend"), js.getMapHtml(MONTH, "areamap", "china", "300", "200") };
		assertEquals("<chart caption=\"销售趋势\" width=\"300\" height=\"200\"><set label=\"1月\" value=\"240\"/><set label=\"2月\" value=\"200\"/></chart>", got[0]);
		assertEquals("<map caption=\"区域分布\" width=\"300\" height=\"200\"><area name=\"华东\" value=\"280\"/><area name=\"华北\" value=\"160\"/></map>", got[1]);
		JSONObject zg = new JSONObject(got[2]);
		// The cache id is Util.getMD5Str of the report id, the cell, the column and the values
		// joined with no separator, here "EBI_SALES_MONTH" + "B2" + "B" + "240,200".
		assertEquals(Util.getMD5Str(MONTH + "B2B240,200"), zg.getString("cacheid"));
		assertTrue(zg.getString("res"), zg.getString("res").contains("<series name=\"销售额\"><set label=\"1月\" value=\"240\"/>"));
		// Each of the two points gets an equal slice of the 300 wide area: 0 to 150 and 150 to
		// 300, at full height 200.
		assertEquals("<map name=\"qx_trend\"><area shape=\"rect\" coords=\"0,0,150,200\" alt=\"1月\" title=\"1月:240\"/>"
				+ "<area shape=\"rect\" coords=\"150,0,300,200\" alt=\"2月\" title=\"2月:200\"/></map>", got[3]);
		assertTrue(got[4], got[4].startsWith("<map name=\"china\">") && got[4].contains("title=\"华东:280\""));
		// With "true" as the fourth argument the second chart comes back as a picture, and its
		// file type is checked as PNG.
		String bars = js.getChartStringLine(rpt.getJSONArray("charts").getJSONObject(1).getString("cacheid"), "300", "200", "true", "false");
		assertEquals("png", FileType.getFileType(bars));
		String dir = reportDir(MONTH);
		// Report images are read from the report's own folder, with a query string after the name.
		assertTrue(js.getImagePath("logo").startsWith(dir + "rpt_logo.png?"));
		assertTrue(js.getChartDituImagePath("trendbg").startsWith(dir + "rpt_chartbg.png?"));
		// Map pictures are not per report: they sit under ImageUtil.IMAGE_ROOT in the shared
		// storage root, and the file must exist there.
		assertEquals("file:////sdcard/com.mellavex.bi/" + ImageUtil.IMAGE_ROOT + "rpt_china.png", js.getMapImagePath("rpt_china.png"));
		assertTrue(new File(FileUtil.getSdPath() + ImageUtil.IMAGE_ROOT + "rpt_china.png").isFile());

		// With the server gone, the three calls must repeat their first answers exactly, so those
		// answers were stored on the device.
		platform.stop();
		assertEquals(got[0] + got[3] + got[4], js.getChartStringLine(trend, "300", "200", "false", "false")
				+ js.getQXMapResult(MONTH, "trend", "300", "200", "qx_trend") + js.getMapHtml(MONTH, "areamap", "china", "300", "200"));
	}
}
