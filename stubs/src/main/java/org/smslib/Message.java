// Stand-in for SMSLib's message: the text of an SMS and the encoding it is sent in.
package org.smslib;

public abstract class Message {

    public enum MessageEncodings {
        ENC7BIT, ENC8BIT, ENCUCS2
    }

    private final String text;
    private MessageEncodings encoding = MessageEncodings.ENC7BIT;

    protected Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public MessageEncodings getEncoding() {
        return encoding;
    }

    public void setEncoding(MessageEncodings encoding) {
        this.encoding = encoding;
    }
}
