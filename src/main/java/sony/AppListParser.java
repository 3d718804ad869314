/*
 * SAX handler that turns a DIAL app list into AppInfo entries. Element text is gathered between
 * the start and end tags, and id and name are held for the current app. Each closing app tag that
 * has an id appends one entry, and getApps returns the collected list after parsing.
 */
package sony;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

import core.AppInfo;

/** Reads the DIAL app list: {@code <service><list><app><id/><name/>...</app></list></service>}. */
public class AppListParser extends DefaultHandler {
    private final List<AppInfo> apps = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private String id;
    private String name;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared at every start tag, so text holds only characters read since the latest element
        // began.
        text.setLength(0);
        if (qName.equals("app")) {
            id = null;
            name = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("id")) {
            id = text.toString().trim();
        } else if (qName.equals("name")) {
            name = text.toString().trim();
        } else if (qName.equals("app") && id != null) {
            AppInfo app = new AppInfo(id);
            app.setName(name);
            apps.add(app);
        }
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
