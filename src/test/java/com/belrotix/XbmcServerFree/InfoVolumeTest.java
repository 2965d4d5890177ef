/*
 * Covers volume and mute through both APIs, a JSON-RPC notification, system info over both APIs,
 * how the command API formats its replies, and error replies.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class InfoVolumeTest extends AppTest {
	private int volume() throws Exception {
		// Reads the volume through JSON-RPC Application.GetProperties, the counterpart of
		// getVolume() in the command API.
		return json("Application.GetProperties", "{\"properties\":[\"volume\"]}").getJSONObject("result").getInt("volume");
	}

	@Test
	public void volumeSetMutedAndRestored() throws Exception {
		// Volume set through JSON-RPC is read back through the command API, so both APIs share one
		// volume. It starts at 50.
		assertEquals("50\n", cmd("getVolume()"));
		assertEquals("OK", json("Application.SetVolume", "{\"volume\":30}").getString("result"));
		assertEquals("30\n", cmd("getVolume()"));
		// Setting mute to false leaves the volume at 30. The first toggle reports 0 and the second
		// brings back 30, so the level before muting is kept.
		json("Application.SetMute", "{\"mute\":false}");
		assertEquals(30, volume());
		json("Application.SetMute", "{\"mute\":\"toggle\"}");
		assertEquals(0, volume());
		json("Application.SetMute", "{\"mute\":\"toggle\"}");
		assertEquals(30, volume());
		// a notification: no id, and its params still count
		request("POST", "/jsonrpc", "{\"jsonrpc\":\"2.0\",\"method\":\"Application.SetVolume\",\"params\":{\"volume\":40}}", null);
		assertEquals("40\n", cmd("getVolume()"));
	}

	@Test
	public void infoOverBothApis() throws Exception {
		assertEquals("<html>\n<li>9.11 r26017 (like)\n</html>\n", cmd("getSystemInfo(120)"));
		// An unknown info number and an unknown command each get an "Error:" line in the usual
		// wrapper.
		assertEquals("<html>\n<li>Error:Do not know that systeminfo number\n</html>\n", cmd("getSystemInfo(7)"));
		assertEquals("<html>\n<li>Error:Unknown command nosuch\n</html>\n", cmd("nosuch()"));
		// With WebHeader and WebFooter off, the <html> lines are dropped, and later requests on
		// new connections keep that format.
		assertEquals("<li>OK\n", cmd("setResponseFormat(WebHeader;false;WebFooter;false)"));
		assertEquals("<li>9.11 r26017 (like)\n", cmd("getSystemInfo(120)"));

		assertEquals("pong", json("JSONRPC.Ping", "{}").getString("result"));
		assertEquals(6, json("JSONRPC.Version", "{}").getJSONObject("result").getInt("major"));
		assertEquals("11", json("System.GetInfoLabels", "[\"System.BuildVersion\"]").getJSONObject("result").getString("System.BuildVersion"));
		assertFalse(json("XBMC.GetInfoBooleans", "{\"booleans\":[\"System.HasMediadvd\"]}").getJSONObject("result").getBoolean("System.HasMediadvd"));
		// The MAC address label answers "Busy".
		assertEquals("Busy", json("XBMC.GetInfoLabels", "{\"labels\":[\"Network.MacAddress\"]}").getJSONObject("result").getString("Network.MacAddress"));
		JSONObject error = json("No.Such", "{}").getJSONObject("error");
		// -32601 is the JSON-RPC 2.0 code for method not found, and an empty batch "[]" gets the
		// same code.
		assertEquals(-32601, error.getInt("code"));
		assertEquals("Method not found. No.Such", error.getString("message"));
		assertEquals(-32601, new JSONObject(request("POST", "/jsonrpc", "[]", null).body()).getJSONObject("error").getInt("code"));
	}
}
