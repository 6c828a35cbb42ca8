package com.dalnono.ximss;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Async stanzas handed to an async-data callback in one call.
 */
public class CallList extends ArrayList<Element>
{
}
