/*
 * With a user id and password set, checks how HTTP Basic authentication answers each kind of
 * header, that an address stays authorised after one good login, and that event buttons count only
 * once their address is authorised.
 */
package com.belrotix.XbmcServerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.iharder.Base64;

import org.junit.Test;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

public class AuthTest extends AppTest {
	private static final String PATH = "/xbmcCmds/xbmcHttp?command=getVolume()";

	@Override
	protected Map<String, String> settings() throws IOException {
		Map<String, String> settings = super.settings();
		settings.put("userid", "user");
		settings.put("password", "secret");
		return settings;
	}

	private static String basic(String credentials) {
		// For example, basic("user:secret") Base64-encodes the bytes of "user:secret" behind
		// "Basic ".
		return "Basic " + Base64.encodeBytes(credentials.getBytes());
	}

	private String log() { return ((TextView) host.activity.get().findViewById(R.id.log)).getText().toString(); }

	@Test
	public void basicAuthThenTheAddressStaysAuthorised() throws Exception {
		// No header gives 401 with a Basic challenge, a wrong password gives 403, and a non-Basic
		// scheme or credentials without a colon give 401.
		Reply none = request("GET", PATH, null, null);
		assertEquals(401, none.status);
		assertTrue(none.headers.contains("WWW-Authenticate: Basic realm="));
		assertEquals(403, request("GET", PATH, null, basic("user:wrong")).status);
		assertEquals(401, request("GET", PATH, null, "Digest abc").status);
		assertEquals(401, request("GET", PATH, null, basic("user")).status);
		Reply right = request("GET", PATH, null, basic("user:secret"));
		assertEquals(200, right.status);
		// 50 is the volume at start.
		assertEquals("50\n", right.body());
		assertEquals(200, request("GET", PATH, null, null).status);
	}

	@Test
	public void eventsFromAnUnauthorisedOpenConnectionAreDropped() throws Exception {
		// The connection sends nothing, so the server logs the new client, but the address is not
		// yet authorised.
		try (Socket idle = new Socket("localhost", httpPort)) {
			await(() -> log().contains("New client: 127.0.0.1"));
			sendButton("pause");
			// Gives the packet 300 ms of looper time to be handled before checking that it left no
			// trace.
			host.idle(300);
			assertFalse(log().contains("Button"));
			try (Socket client = new Socket("localhost", httpPort)) {
				assertEquals(200, request(client, "GET", PATH, null, basic("user:secret")).status);
			}
			sendButton("pause");
			await(() -> log().contains("Button: pause"));
			// Exactly one Button entry shows that the first button was dropped, not held back and
			// handled after authorisation.
			assertEquals(log().indexOf("Button"), log().lastIndexOf("Button"));
		}
	}
}
