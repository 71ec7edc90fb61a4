/*
 * Scrapes a book search results page into a list of string maps, one per result row, holding the
 * row's columns plus a download link and cover image taken from a second page for that row.
 * getEbooksVo drives the work and calls getDownloadUrlAndImage once for each row after the header.
 * A search with n rows therefore makes n+1 page fetches, one after another on the calling thread.
 * A failure appears as a map whose only key is "error" at the end of the list, not as an
 * exception.
 */
package com.eltezo.freebooks.service;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EbooksDownloader {
    public static List<Map<String, String>> getEbooksVo(String query) {
        // Uri.encode percent-escapes the query, so "Harry Potter" is sent as Harry%20Potter.
        String url = "http://libgen.is/search.php?req=" + Uri.encode(query);
        List<Map<String, String>> list = new ArrayList<>();
        try {
            Document doc1 = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                    .get();
            // Rows are picked as any element whose valign attribute contains "top"; every match
            // after the first becomes a result.
            Elements ele = doc1.getElementsByAttributeValueContaining("valign", "top");
            // the first matching row is the table header
            Boolean flag = false;
            for (Element elem : ele) {
                if (flag) {
                    Map<String, String> map = new HashMap<>();
                    // If the row has no link with a matching title, first() returns null, and the
                    // NullPointerException ends the whole loop in the catch below. An empty map
                    // from the detail page leaves null under "url" and "imgUrl".
                    Map<String, String > m = EbooksDownloader.getDownloadUrlAndImage(elem.getElementsByAttributeValueContaining("title", "booksdl.org").first().absUrl("href"));

                    map.put("url", m.get("downloadUrl"));
                    map.put("imgUrl", m.get("imgUrl"));
                    Elements ele2 = elem.getElementsByTag("td");
                    // Cells map to keys by position, from cell 0 as "id" through cell 8 as "type";
                    // any later cells are skipped.
                    int i  = 0;
                    for (Element elem2 : ele2){
                        if(i == 0){
                            map.put("id", elem2.text());
                        }else if(i == 1){
                            map.put("authors", elem2.text());
                        }else if(i == 2){
                            map.put("title", elem2.text());
                        }else if(i == 3){
                            map.put("publisher", elem2.text());
                        }else if(i == 4){
                            map.put("year", elem2.text());
                        }else if(i == 5){
                            map.put("pages", elem2.text());
                        }else if(i == 6){
                            map.put("language", elem2.text());
                        }else if(i == 7){
                            map.put("size", elem2.text());
                        }else if(i == 8){
                            map.put("type", elem2.text());
                        }
                        i++;
                    }

                    list.add(map);
                }
                flag = true;
            }

        }
        catch (Exception e){
            // Rows added before the failure are kept, so a failure on the third row yields two
            // results followed by this error entry.
            Map<String, String> map = new HashMap<>();
            map.put("error", "Network Error");
            list.add(map);
        }finally {
            // Returning from finally also discards any exception still in flight, so callers
            // always get a list back.
            return list;
        }
    }

    public static Map<String, String> getDownloadUrlAndImage(String url){
        Map<String, String> map = new HashMap<>();
        try {
            Document d = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                    .get();
            // Only IOException is caught, and a network failure returns an empty map. A page
            // without a tr, an img or a centred link throws NullPointerException out to the
            // caller.
            Element div = d.getElementsByTag("tr").first();
            String imgUrl = d.getElementsByTag("img").first().absUrl("src");

            String url1 = div.getElementsByAttributeValueContaining("align", "center").first().getElementsByTag("a").first().absUrl("href");

            map.put("downloadUrl", url1);
            map.put("imgUrl", imgUrl);
        } catch (IOException e) {
        }
        return map;
    }

    /**
     * Runs one sample search and prints the raw maps.
     */
    public static void main(String[] args) {
        List<Map<String, String>> vo = EbooksDownloader.getEbooksVo("Harry Potter");
        System.out.println(vo);
    }

}
