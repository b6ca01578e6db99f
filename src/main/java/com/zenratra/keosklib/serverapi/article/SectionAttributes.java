package com.zenratra.keosklib.serverapi.article;

/**
 * Attributes of an article text section; the server sends none yet.
 */
public class SectionAttributes {
}
