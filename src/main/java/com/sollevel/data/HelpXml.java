package com.sollevel.data;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is a class for parsing details of the questions from the help file
 */
public class HelpXml extends XmlConfig {
    private final String HELP = "Help";
    private final String HELPITEM = "HelpItem";
    private final String QUESTION = "Question";
    private final String ANSWER = "Answer";

    private final String[] QUESTION_PATH = {HELP, HELPITEM, QUESTION};
    private final String[] ANSWER_PATH = {HELP, HELPITEM, ANSWER};

    private String question;
    private String answer;
    private String mFileName = "";
    /**
     * Questions and answers go into one queue in document order. Consumers pair them by position,
     * so a HelpItem missing either element shifts the pairing of every later entry.
     */
    public Queue<String> queAnsQueue;

    public HelpXml() {
        queAnsQueue = new LinkedList<String>();
    }

    /**
     *
     * @return answer
     */
    public String getAnswer() {
        return answer;
    }

    /**
     *
     * @return que-ans queue
     */
    public Queue<String> getQueAnsQueue() {
        return queAnsQueue;
    }

    /**
     *
     * @return question
     */
    public String getQuestion() {
        return question;
    }

    /**
     *
     * @param xpp XmlPullParser
     * @return boolean
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException {
        switch(xpp.getEventType()) {
            case XmlPullParser.END_TAG:
                if(isCurrentPath(QUESTION_PATH)) {
                    // These fields hold only the most recent question and answer. The full
                    // sequence is in the queue.
                    question= getText();
                    queAnsQueue.add(question);
                } else if(isCurrentPath(ANSWER_PATH)) {
                    answer = getText();
                    queAnsQueue.add(answer);
                }
                break;
        }
        return true;
    }

    /**
     * set name of the file
     * @param value String
     */
    public void setFileName(String value) {
        mFileName = value;
    }
}
