/*
 * Starts a local HTTP server and runs two doctest classes through DoctestRunner, checking the
 * failure counts, the order and content of the requests, and the documentation file written. Each
 * request logs its method, URI, X-Test and Cookie headers to a shared log, and the doctest methods
 * append what they received, so one string shows the whole sequence.
 */
package com.github.prinerix.doctest;

import com.github.prinerix.doctest.expectations.ExpectHeader;
import com.github.prinerix.doctest.expectations.ExpectHeaders;
import com.github.prinerix.doctest.expectations.ExpectStatus;
import com.github.prinerix.doctest.formatter.EntityFormatter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;

public class DoctestRunnerTest implements EntityFormatter {

	static final int PORT = 18537;

	static final String URL = "http://localhost:" + PORT;

	/**
	 * Static so the server handler and the doctest instances, created by separate runners, write
	 * to one log.
	 */
	static final StringBuilder log = new StringBuilder();

	@RunWith(DoctestRunner.class)
	@DoctestHost(port = PORT, contextPath = "api")
	public static class Doctests {

		/**
		 * Runs first; the Token header gives t, the cookie gives c, and the XPath on "<p>x</p>"
		 * gives x.
		 */
		@SimpleDoctest(value = "/xml", header = "X-Test: one")
		@DoctestOrder(-1)
		@DoctestStores({ @DoctestStore(id = "t", expression = "Token"), @DoctestStore(id = "c", expression = "c", source = DoctestStore.Source.COOKIE) })
		@DoctestStore(id = "x", expression = "//p", source = DoctestStore.Source.CONTENT)
		@ExpectStatus(200)
		@ExpectHeader(name = "Token", content = "t")
		public void first(HttpResponse response) {
			log.append("=" + response.getStatusLine().getStatusCode());
		}

		/**
		 * The header is filled in before this method's own store runs, so ${r} is still unknown
		 * and stays literal, giving "cx${r}".
		 */
		@SimpleDoctest(value = URL + "/${t}", method = "POST", header = "X-Test: ${c}${x}${r}", formatter = DoctestRunnerTest.class)
		@DoctestStore(id = "r", expression = "\"(.)\"", source = DoctestStore.Source.CONTENT)
		public void json(Map<String, String> json) {
			log.append("=" + json.get("k"));
		}

		/**
		 * No context path, and a NEW store sends no cookie; it expects 201 but gets 200, the one
		 * failure, so its empty body is never reached.
		 */
		@SimpleDoctest("/${r}")
		@DoctestOrder(1)
		@DoctestHost(port = PORT)
		@DoctestCookieConfig(name = "", store = DoctestCookieConfig.Store.NEW)
		@ExpectStatus(201)
		public void last() {
		}

	}

	/**
	 * Both methods fail: the header Missing is never sent, and Token is "t", not "other".
	 */
	@RunWith(DoctestRunner.class)
	public static class Failing {

		@SimpleDoctest(URL)
		@ExpectHeaders(@ExpectHeader(name = "Missing"))
		public void missing() {
		}

		@SimpleDoctest(URL)
		@ExpectHeader(name = "Token", content = "other")
		public void content() {
		}

	}

	@Override
	public String format(HttpEntity httpEntity, byte[] bytes) {
		// Used as json's formatter, so its documented body is uppercased.
		return new String(bytes).toUpperCase();
	}

	@Test
	public void runsDoctests() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			log.append(" " + exchange.getRequestMethod() + exchange.getRequestURI() + exchange.getRequestHeaders().get("X-Test") + exchange.getRequestHeaders().get("Cookie"));
			// POST gets JSON so json can deserialize it; other methods get the XML that first's
			// XPath reads.
			byte[] body = (exchange.getRequestMethod().equals("POST") ? "{\"k\":\"v\"}" : "<p>x</p>").getBytes();
			exchange.getResponseHeaders().add("Token", "t");
			exchange.getResponseHeaders().add("Set-Cookie", "c=c; Path=/");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Assert.assertEquals(1, JUnitCore.runClasses(Doctests.class).getFailureCount());
		Assert.assertEquals(" GET/api/xml[one]null=200 POST/t[cx${r}][c=c]=v GET/knullnull", log.toString());
		Assert.assertEquals("first\nGET " + URL + "/api/xml\nHTTP/1.1 200 OK\n<p>x</p>\n\njson\nPOST " + URL + "/t\nHTTP/1.1 200 OK\n{\"K\":\"V\"}\n\nlast\nGET " + URL + "/k\nHTTP/1.1 200 OK\n<p>x</p>\n\n",
				new String(Files.readAllBytes(Paths.get("target/doctests", Doctests.class.getName() + ".txt"))));
		Assert.assertEquals(2, JUnitCore.runClasses(Failing.class).getFailureCount());
		server.stop(0);
	}

}
