/*
 * Wraps an HttpCookie so it can go through Java serialization. writeObject writes the cookie's
 * fields one by one, and readObject rebuilds a new HttpCookie from them. getCookie returns the
 * rebuilt cookie when there is one, otherwise the wrapped cookie.
 */
package cn.com.talvovo.mapp.data.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Cookie对象，序列化定义
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * A fixed UID keeps stored cookies readable as long as the field order below stays the same.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    /**
     * Both fields are transient, so default serialization writes nothing and the custom methods
     * carry all data; after deserialization the final field is null.
     */
    private transient final HttpCookie cookie;
    private transient HttpCookie deserializedCookie;

    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Reads must match writeObject exactly in order and type: name, value, comment, comment
        // URL, domain, max age as long, path, port list, version as int, secure, discard. Changing
        // either side alone breaks cookies already stored.
        String name = (String) in.readObject();
        String value = (String) in.readObject();

        deserializedCookie = new HttpCookie(name, value);
        deserializedCookie.setComment((String) in.readObject());
        deserializedCookie.setCommentURL((String) in.readObject());
        deserializedCookie.setDomain((String) in.readObject());
        deserializedCookie.setMaxAge(in.readLong());
        deserializedCookie.setPath((String) in.readObject());
        deserializedCookie.setPortlist((String) in.readObject());
        deserializedCookie.setVersion(in.readInt());
        deserializedCookie.setSecure(in.readBoolean());
        deserializedCookie.setDiscard(in.readBoolean());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {

        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    public HttpCookie getCookie() {
        // A wrapper from the constructor returns the original cookie, and a deserialized one
        // returns the rebuilt copy.
        HttpCookie bestCookie = cookie;
        if (deserializedCookie != null) {
            bestCookie = deserializedCookie;
        }
        return bestCookie;
    }


}
