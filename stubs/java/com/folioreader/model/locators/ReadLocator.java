// Stand-in (not the FolioReader library's code): part of a plain EPUB reader stand-in, see ui/FolioActivity.
// A reading position: the book, the chapter (href) and when it was read; it round-trips as JSON.
package com.folioreader.model.locators;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ReadLocator {
    public String bookId;
    public String href;
    public long created;

    public ReadLocator() {
    }

    public ReadLocator(String bookId, String href, long created) {
        this.bookId = bookId;
        this.href = href;
        this.created = created;
    }

    public static ReadLocator fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, ReadLocator.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (Exception e) {
            return null;
        }
    }
}
