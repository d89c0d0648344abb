/*
 * Keeps a named log of timestamped actions and writes them into a DOM document as XML. Each action
 * is plain info text or, for an exception, its full stack trace at error level. addToDoc builds
 * one "event" element with one child per action, named after the action's level, holding a "date"
 * attribute and the text. Actions live in a copy-on-write list, so writing the document can run
 * while other threads keep adding.
 */
package com.Mivolin.notifications.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Event {

    /**
     * Iteration in addToDoc walks a snapshot, so actions added during a write are left out of that
     * write.
     */
    private CopyOnWriteArrayList<Action> actions = new CopyOnWriteArrayList<Action>();
    private final String name;

    public static class Action {
        /**
         * The timestamp is taken when the action is built, which is the moment it is added.
         */
        private final Date date = new Date();
        private final Level level;
        private final String info;

        public Action(Level level, String info) {
            this.level = level;
            this.info = info;
        }

        public String getDate() {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. A
            // "SSS" pads milliseconds to three digits, so 5 ms prints as ".005" and 50 ms as ".050".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sdf.format(date);
        }

        public Level getLevel() {
            return level;
        }

        public String getInfo() {
            return info;
        }
    }

    public Event(String event) {
        this.name = event;
    }

    public synchronized void addAction(Exception e) {
        // The stack trace is turned into text now, so later output needs only strings.
        Action action = new Action(Level.error, getStackTrace(e));
        actions.add(action);
    }

    public synchronized void addAction(String info) {
        try {
            synchronized (actions) {
                Action action = new Action(Level.info, info);
                actions.add(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public void addToDoc(Document doc, Element root) {
        try {
            Element node = doc.createElement("event");
            node.setAttribute("name", name);
            // Actions come out in the order they were added.
            for (Action action : actions) {
                // The enum constant name becomes the element name, so an action is written as an
                // info or an error element.
                Element actionNode = doc.createElement(action.getLevel().name());
                Attr attr = doc.createAttribute("date");
                attr.setValue(action.getDate());
                actionNode.setAttributeNode(attr);
                actionNode.appendChild(doc.createTextNode(action.getInfo()));
                node.appendChild(actionNode);
            }
            root.appendChild(node);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The constant names are used verbatim as XML element names, so renaming one changes the
     * output tags.
     */
    private enum Level {
        info, error
    }

}
