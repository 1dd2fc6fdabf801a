/*
 * Tests the host-name check against two certificates parsed from Base64 DER text: one whose
 * subject common name is its only name, and one that carries alternative names. Each test builds
 * its certificate with the shared parser, then asserts which host strings match and which do not.
 */
package com.net.http.tls.verifier;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The host-name check, a library call: CertHostnameVerifier.INSTANCE.matchCertificate(host, cert). */
public class CertHostnameVerifierTest
{
	/** Subject CN=www.vendor.example, O=Example, C=DE; no alternative names. */
	static final String CN_ONLY = "MIIBkzCCATigAwIBAgIJAONsoDKlBJnCMAoGCCqGSM49BAMCMDwxCzAJBgNVBAYT"
			+ "AkRFMRAwDgYDVQQKEwdFeGFtcGxlMRswGQYDVQQDExJ3d3cudmVuZG9yLmV4YW1w"
			+ "bGUwIBcNMjYxMjE1MDcwODA3WhgPMjEyNjExMjEwNzA4MDdaMDwxCzAJBgNVBAYT"
			+ "AkRFMRAwDgYDVQQKEwdFeGFtcGxlMRswGQYDVQQDExJ3d3cudmVuZG9yLmV4YW1w"
			+ "bGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARE2esTg1hx0EyZhrYbWhQrnpJM"
			+ "shPiKO6v9bE5Vv4kF05WGj198ZJYEG+lXgpqOymAbz8Olikl1Ai2J5inJXzVoyEw"
			+ "HzAdBgNVHQ4EFgQUjDow88dVZCfApUpayNZPLF7xW0QwCgYIKoZIzj0EAwIDSQAw"
			+ "RgIhAMMTA8PHGL9IISwo5HDzkCxTimV1rogM0YsNQnN0xxdhAiEAqAY7QAyOa9mL"
			+ "mbZ41yRU5SYHLd18nXht4C9GPkWVrAE=";
	/** Subject CN=www.other.example; alternative names *.vendor.example and 127.0.0.1. */
	static final String WITH_ALT_NAMES = "MIIBszCCAVmgAwIBAgIJAMatgTiaoENrMAoGCCqGSM49BAMCMDsxCzAJBgNVBAYT"
			+ "AkRFMRAwDgYDVQQKEwdFeGFtcGxlMRowGAYDVQQDExF3d3cub3RoZXIuZXhhbXBs"
			+ "ZTAgFw0yNjEyMTUwNzA4MDdaGA8yMTI2MTEyMTA3MDgwN1owOzELMAkGA1UEBhMC"
			+ "REUxEDAOBgNVBAoTB0V4YW1wbGUxGjAYBgNVBAMTEXd3dy5vdGhlci5leGFtcGxl"
			+ "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2HW2RqyQO8iXggJG0xuCDd6ucBCG"
			+ "NS/SBY8pwiPdfZPH7rVFxIU1BgNHD0jnx1lvckKKl4Es7wL8aE8pohP/UaNEMEIw"
			+ "HQYDVR0OBBYEFMC28XL2IQUG9Ns9UgSWUEoO/FFuMCEGA1UdEQQaMBiCECoudmVu"
			+ "ZG9yLmV4YW1wbGWHBH8AAAEwCgYIKoZIzj0EAwIDSAAwRQIgcohguJI9DaClE+LJ"
			+ "78HyDY02RuuCqFoLG6vGBv8QmnECIQCi1GwLBDAWMd9Jfgiz0hNUbT5YDpKEt9J0"
			+ "JhQWdrRBxw==";

	/**
	 * Decodes the Base64 text to DER bytes and parses them with the JDK's X.509 factory; malformed
	 * text throws, which fails the test instead of yielding null.
	 */
	static X509Certificate cert(String base64) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64)));
	}

	@Test
	public void withoutAltNamesTheSubjectCommonNameDecides() throws Exception
	{
		X509Certificate cert = cert(CN_ONLY);
		// A mixed-case host still matches, so the comparison ignores letter case.
		assertTrue(CertHostnameVerifier.INSTANCE.matchCertificate("WWW.Vendor.example", cert));
		assertFalse(CertHostnameVerifier.INSTANCE.matchCertificate("vendor.example", cert));
	}

	@Test
	public void altNamesDecideWildcardsOneLevelDeepAndIpAddresses() throws Exception
	{
		X509Certificate cert = cert(WITH_ALT_NAMES);
		assertTrue(CertHostnameVerifier.INSTANCE.matchCertificate("www.vendor.example", cert));
		// Two labels in front of vendor.example are rejected: the wildcard covers exactly one
		// label.
		assertFalse(CertHostnameVerifier.INSTANCE.matchCertificate("a.www.vendor.example", cert));
		// This host is the subject's common name, yet it fails, so once alternative names exist
		// the common name is no longer consulted.
		assertFalse(CertHostnameVerifier.INSTANCE.matchCertificate("www.other.example", cert));
		assertTrue(CertHostnameVerifier.INSTANCE.matchCertificate("127.0.0.1", cert));
		// An address next to the listed one is rejected, so IP entries match exactly.
		assertFalse(CertHostnameVerifier.INSTANCE.matchCertificate("127.0.0.2", cert));
	}
}
