/*
 * Stand-in for the native platinum-jni library and the devices behind it: the library's DIDL-Lite
 * parser behind MediaObject._getMediaItemFromDIDL. It reads the first item or container; text
 * fields it does not find are "" and list fields are empty arrays, never null.
 */
package stubs.nativelib;

import com.velrevo.platinum.MediaObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(value = MediaObject.class, isInAndroidSdk = false)
public class ShadowMediaObject {

    @Implementation
    protected static MediaObject _getMediaItemFromDIDL(String didl) {
        return parse(didl);
    }

    /** Null when the text is not DIDL-Lite with an item or container. */
    public static MediaObject parse(String didl) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(didl.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            Element e = null;
            for (Node n = root.getFirstChild(); n != null && e == null; n = n.getNextSibling()) {
                if (n.getNodeName().equals("item") || n.getNodeName().equals("container")) e = (Element) n;
            }
            if (e == null) return null;
            List<String> artists = values(e, "upnp:artist", null), composers = values(e, "upnp:author", "Composer");
            artists.addAll(values(e, "dc:creator", null));
            NodeList res = e.getElementsByTagName("res");
            String duration = res.getLength() == 0 ? "" : ((Element) res.item(0)).getAttribute("duration");
            int seconds = 0;
            for (String part : duration.split("\\.")[0].split(":")) {
                seconds = part.isEmpty() ? seconds : seconds * 60 + Integer.parseInt(part.trim());
            }
            String track = first(e, "upnp:originalTrackNumber");
            return new MediaObject(e.getAttribute("id"), e.getAttribute("parentID"), first(e, "dc:title"), first(e, "upnp:album"),
                    array(values(e, "upnp:artist", "AlbumArtist")), array(artists), array(composers), array(values(e, "upnp:genre", null)),
                    track.isEmpty() ? 0 : Integer.parseInt(track), seconds, first(e, "dc:date"), first(e, "upnp:albumArtURI"), "",
                    didl, first(e, "upnp:class"), first(e, "res"), "");
        } catch (Exception ex) {
            return null;
        }
    }

    static String first(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /** Texts of the tag; with a role, only those with that role, without one, all but album artists. */
    static List<String> values(Element e, String tag, String role) {
        List<String> result = new ArrayList<>();
        NodeList list = e.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            String r = ((Element) list.item(i)).getAttribute("role");
            if (role == null ? !r.equalsIgnoreCase("AlbumArtist") : role.equalsIgnoreCase(r)) result.add(list.item(i).getTextContent().trim());
        }
        return result;
    }

    static String[] array(List<String> list) {
        return list.toArray(new String[0]);
    }
}
