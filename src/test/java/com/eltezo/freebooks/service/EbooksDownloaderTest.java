package com.eltezo.freebooks.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltezo.freebooks.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * The scraper against the stand-in site, reached by pointing the JVM's HTTP proxy setting at
 * this machine (the code's URL stays as it is).
 */
public class EbooksDownloaderTest {

    @Before
    public void siteOnThisMachine() throws Exception {
        // The server is never stopped, so from the second test on the port is taken, start returns
        // false and the first server keeps answering.
        BackendServer.start(8765, new File("stubs/data/catalogue.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8765");
    }

    @After
    public void noProxy() {
        // System properties are shared by the whole JVM, so clearing them keeps the proxy, and the
        // port 1 one test sets, from reaching later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void searchRowsComeBackWithTheirMirrorLinkAndCover() {
        List<Map<String, String>> rows = EbooksDownloader.getEbooksVo("Doyle");
        assertEquals(3, rows.size());
        Map<String, String> hound = rows.get(0);
        assertEquals("1012", hound.get("id"));
        assertEquals("Arthur Conan Doyle", hound.get("authors"));
        assertEquals("The Hound of the Baskervilles", hound.get("title"));
        assertEquals("Public Domain Press", hound.get("publisher"));
        assertEquals("1902", hound.get("year"));
        assertEquals("256", hound.get("pages"));
        assertEquals("English", hound.get("language"));
        assertEquals("1835008", hound.get("size"));
        assertEquals("pdf", hound.get("type"));
        // The mirror page builds this link from the request's Host header, which names booksdl.org
        // when the request went through the proxy, while imgUrl is copied from the catalogue as
        // written.
        assertEquals("http://booksdl.org/files/sample.pdf", hound.get("url"));
        assertEquals("http://127.0.0.1:8765/files/cover.png", hound.get("imgUrl"));
    }

    @Test
    public void unreachableSiteGivesTheErrorEntry() {
        // Nothing is expected to listen on port 1, so the connection fails and the search comes
        // back as a single error row.
        System.setProperty("http.proxyPort", "1");
        List<Map<String, String>> rows = EbooksDownloader.getEbooksVo("Doyle");
        assertEquals(1, rows.size());
        assertEquals("Network Error", rows.get(0).get("error"));
    }

    @Test
    public void mainPrintsTheRowsOfItsSearch() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            EbooksDownloader.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("title=Harry Potter Reading Companion"));
    }
}
