/*
 * A Saxon message emitter that writes to the static writer when one has been set, and otherwise to
 * the writer Saxon supplies.
 */
package com.zenriza.xsl;

import net.sf.saxon.trans.XPathException;

public class IndyMessageEmitter extends net.sf.saxon.event.MessageEmitter {

    public static java.io.Writer writer;

    @Override
    public void setWriter(java.io.Writer writer) throws XPathException {
        if (IndyMessageEmitter.writer != null)
            super.setWriter(IndyMessageEmitter.writer);
        else
            super.setWriter(writer);
    }
}
