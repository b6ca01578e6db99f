package com.zenratra.keosklib;

/**
 * Marks a class whose responses are read as XML with simple-xml.
 */
public interface XmlModel {
}
