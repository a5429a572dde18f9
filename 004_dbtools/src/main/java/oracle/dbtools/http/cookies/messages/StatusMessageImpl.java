/*
 * Holds one status message as a type, a message class, a message id and string parameters. It can
 * write these to an encrypted cookie or render them as localized text. add flattens the fields
 * into a multi-valued map under short keys and passes that map to CryptoCookies. The second
 * constructor takes the class as a name and the parameters as an Iterable, which matches the
 * string form that map carries.
 */
package oracle.dbtools.http.cookies.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A status message stores information about message identifiers that can be encoded or decoded from cookies. 
 *
 */
class StatusMessageImpl implements StatusMessage {
    
    /**
     * cookies and text are transient, so Java serialization skips them and keeps only the plain
     * fields.
     */
    private final transient CryptoCookies cookies;
    private final Class<?> messageClass;
    private final String messageId;
    private final String[] parameters;
    private final transient Translatable text;
    private final StatusType type;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StatusMessageImpl [");
        builder.append(" messageId=");
        builder.append(messageId);
        builder.append(", parameters=");
        builder.append(Arrays.toString(parameters));
        builder.append(", type=");
        builder.append(type);
        builder.append("]");
        return builder.toString();
    }
    
    StatusMessageImpl(CryptoCookies cookies, StatusType type, Class<?> messageClass, String messageId, String... parameters) {
        this.cookies = cookies;
        this.type = type;
        this.messageClass = messageClass;
        this.messageId = messageId;
        this.parameters = parameters;
        
        // The text is built once here; the locale is chosen when it is rendered.
        this.text = new TranslatableMessage(messageClass, messageId, (String) null, (Object[])parameters);
    }

    StatusMessageImpl(CryptoCookies cookies, StatusType type, String messageClass, String messageId, Iterable<String> parameters) {
        // The class name is resolved through Reflections.clazz before the main constructor runs,
        // and the parameters are copied into an array.
        this(cookies, type, Reflections.clazz(messageClass), messageId, toArray(parameters));
    }

    @Override
    public void add(HttpServletResponse response, String name) {
        MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
        // The keys are t for the type name, c for the class name, i for the message id, and one p
        // entry per parameter, in order. For parameters ("a", "b") the map holds p twice.
        values.add("t", this.type.name());
        values.add("c", this.messageClass.getName());
        values.add("i", this.messageId);
        
        // parameters must not be null here. An empty array writes no p entries.
        for (String parameter : parameters) {
            values.add("p", parameter);
        }
        
        cookies.add(response, name, values.build());
    }
    
    @Override
    public String toString(Iterable<Locale> localePreference) {
        return text.toString(localePreference);
    }
    
    @Override
    public StatusType type() {
        return type;
    }

    private static String[] toArray(Iterable<String> items) {
        List<String> all = new ArrayList<>();
        Iterables.add(all, items);
        return all.toArray(new String[all.size()]);
    }
}
