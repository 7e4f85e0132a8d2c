/*
 * Runs every method marked with SimpleDoctest as one HTTP request: it builds the URL and headers,
 * sends them through a shared client with a chosen cookie store, and captures values from the
 * response for later requests. Test methods run in DoctestOrder order, and the stored map carries
 * captured values from earlier doctests into the ${id} placeholders of later ones. Each exchange
 * is appended to a per-class documentation file before the status and header expectations are
 * checked. Only then is the test method called, with the response or the body deserialized into
 * its parameter types.
 */
package com.github.prinerix.doctest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.prinerix.doctest.expectations.ExpectHeader;
import com.github.prinerix.doctest.expectations.ExpectHeaders;
import com.github.prinerix.doctest.expectations.ExpectStatus;
import com.github.prinerix.doctest.formatter.EntityFormatter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.xml.sax.InputSource;

/**
 * Runs each method annotated with {@link SimpleDoctest} as a documented HTTP request. Its own settings serve a doctest
 * whose method and class set none.
 */
@DoctestHost
@DoctestCookieConfig(name = "", store = DoctestCookieConfig.Store.SHARED)
public class DoctestRunner extends BlockJUnit4ClassRunner {

	private final HttpClient client = HttpClients.createDefault();

	/**
	 * Turns the raw body bytes into a parameter type with Jackson.
	 */
	private final ResponseDeserializer deserializer = new ObjectMapper()::readValue;

	/**
	 * Captured values keyed by store id; they live as long as the runner, so every later doctest
	 * in run order can use them.
	 */
	private final Map<String, String> stored = new HashMap<>();

	/**
	 * Named cookie stores for SHARED configs; doctests naming the same store send each other's
	 * cookies.
	 */
	private final Map<String, CookieStore> cookieStores = new HashMap<>();

	private final File documentation = new File("target/doctests", getTestClass().getName() + ".txt");

	/**
	 * Deletes the previous output so each run starts with an empty file, since doctests only
	 * append to it.
	 */
	public DoctestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		documentation.getParentFile().mkdirs();
		documentation.delete();
	}

	@Override
	protected List<FrameworkMethod> computeTestMethods() {
		List<FrameworkMethod> methods = new ArrayList<>(getTestClass().getAnnotatedMethods(SimpleDoctest.class));
		// Methods without DoctestOrder sort as 0, so an order of -1 runs before them and 1 after
		// them.
		methods.sort(Comparator.comparingInt(method -> method.getAnnotation(DoctestOrder.class) == null ? 0 : method.getAnnotation(DoctestOrder.class).value()));
		return methods;
	}

	@Override
	protected Statement methodInvoker(FrameworkMethod method, Object test) {
		// Replaces the plain reflective call, so the request runs before the test method body.
		return new Statement() {

			@Override
			public void evaluate() throws Throwable {
				doctest(method, test);
			}
		};
	}

	private void doctest(FrameworkMethod method, Object test) throws Throwable {
		SimpleDoctest doctest = method.getAnnotation(SimpleDoctest.class);
		String url = substitute(doctest.value());
		if (!url.contains("://")) {
			DoctestHost host = setting(method, DoctestHost.class);
			// With context path "api" and url "/xml", the path becomes "/api//xml", and collapsing
			// slashes gives "/api/xml".
			url = host.scheme() + "://" + host.host() + (host.port() == -1 ? "" : ":" + host.port()) + ("/" + host.contextPath() + "/" + url).replaceAll("/+", "/");
		}
		RequestBuilder request = RequestBuilder.create(doctest.method()).setUri(url);
		for (String header : doctest.header()) {
			// Splits at the first colon only, so header values may contain colons.
			String[] parts = substitute(header).split(":", 2);
			request.addHeader(parts[0].trim(), parts[1].trim());
		}
		DoctestCookieConfig cookieConfig = setting(method, DoctestCookieConfig.class);
		// NEW gives this request an empty store that is then dropped; otherwise the store is
		// fetched or created by name.
		CookieStore cookieStore = cookieConfig.store() == DoctestCookieConfig.Store.NEW ? new BasicCookieStore() : cookieStores.computeIfAbsent(cookieConfig.name(), name -> new BasicCookieStore());
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(cookieStore);
		HttpResponse response = client.execute(request.build(), context);
		byte[] bytes = new byte[0];
		if (response.getEntity() != null) {
			// Buffering lets the entity be read again later by a custom formatter.
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			bytes = EntityUtils.toByteArray(response.getEntity());
		}
		String text = new String(bytes, StandardCharsets.UTF_8);

		DoctestStores stores = method.getAnnotation(DoctestStores.class);
		// Container entries are handled first, then the single annotation.
		for (DoctestStore store : all(method.getAnnotation(DoctestStore.class), stores == null ? new DoctestStore[0] : stores.value())) {
			String value;
			if (store.source() == DoctestStore.Source.COOKIE) {
				// The context updated this store from the response, so cookies set by this very
				// response are found.
				value = cookieStore.getCookies().stream().filter(cookie -> cookie.getName().equals(store.expression())).map(cookie -> cookie.getValue()).findFirst().orElse(null);
			} else if (store.source() == DoctestStore.Source.HEADER) {
				value = response.containsHeader(store.expression()) ? response.getFirstHeader(store.expression()).getValue() : null;
			} else if (store.expression().startsWith("/")) {
				value = XPathFactory.newInstance().newXPath().evaluate(store.expression(), new InputSource(new ByteArrayInputStream(bytes)));
				// An XPath with no match yields an empty string, treated as nothing found.
				value = value.isEmpty() ? null : value;
			} else {
				Matcher matcher = Pattern.compile(store.expression()).matcher(text);
				// The pattern needs a capture group; group 1 of the first match is kept.
				value = matcher.find() ? matcher.group(1) : null;
			}
			// A missing value leaves any earlier value for that id in place.
			if (value != null) {
				stored.put(store.id(), value);
			}
		}

		// EntityFormatter.class itself marks "no formatter", giving the body as UTF-8 text.
		String body = doctest.formatter() == EntityFormatter.class ? text : doctest.formatter().getConstructor().newInstance().format(response.getEntity(), bytes);
		// Written before the expectations, so a failing doctest still appears in the
		// documentation.
		try (FileOutputStream out = new FileOutputStream(documentation, true)) {
			out.write((method.getName() + "\n" + doctest.method() + " " + url + "\n" + response.getStatusLine() + "\n" + body + "\n\n").getBytes(StandardCharsets.UTF_8));
		}

		ExpectStatus expectStatus = method.getAnnotation(ExpectStatus.class);
		if (expectStatus != null) {
			Assert.assertEquals(expectStatus.message(), expectStatus.value(), response.getStatusLine().getStatusCode());
		}
		ExpectHeaders expectHeaders = method.getAnnotation(ExpectHeaders.class);
		for (ExpectHeader expectHeader : all(method.getAnnotation(ExpectHeader.class), expectHeaders == null ? new ExpectHeader[0] : expectHeaders.value())) {
			Assert.assertTrue(expectHeader.name(), response.containsHeader(expectHeader.name()));
			// An empty content only checks that the header is present.
			if (!expectHeader.content().isEmpty()) {
				Assert.assertEquals(expectHeader.name(), expectHeader.content(), response.getFirstHeader(expectHeader.name()).getValue());
			}
		}

		Class<?>[] types = method.getMethod().getParameterTypes();
		Object[] parameters = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			// Parameters of type HttpResponse get the response; every other type is read from the
			// body.
			parameters[i] = types[i] == HttpResponse.class ? response : deserializer.deserialize(bytes, types[i]);
		}
		method.invokeExplosively(test, parameters);
	}

	private <T extends Annotation> T setting(FrameworkMethod method, Class<T> type) {
		// Method annotation first, then the test class, then this runner's own class annotations
		// as defaults.
		T setting = method.getAnnotation(type) == null ? getTestClass().getAnnotation(type) : method.getAnnotation(type);
		return setting == null ? DoctestRunner.class.getAnnotation(type) : setting;
	}

	private static <T> List<T> all(T single, T[] contained) {
		// Copied because Arrays.asList gives a fixed-size list.
		List<T> all = new ArrayList<>(Arrays.asList(contained));
		if (single != null) {
			all.add(single);
		}
		return all;
	}

	/**
	 * Placeholders with no stored id stay in the text literally.
	 */
	private String substitute(String text) {
		for (Map.Entry<String, String> entry : stored.entrySet()) {
			text = text.replace("${" + entry.getKey() + "}", entry.getValue());
		}
		return text;
	}

}
