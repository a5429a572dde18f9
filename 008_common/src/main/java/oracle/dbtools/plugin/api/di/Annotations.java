/*
 * Creates annotation instances at run time as dynamic proxies. A Builder collects member values by
 * name, checking each against the member's return type. build() then fills in defaults, copies
 * arrays and hands the values to a Literal, which answers every call made on the proxy: member
 * accessors, annotationType(), equals(), hashCode() and toString(). Shared static helpers find
 * members and copy, format and hash values for both.
 */
package oracle.dbtools.plugin.api.di;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.IncompleteAnnotationException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Makes annotation instances at run time, for example {@code @Named("admin")} to look up a named
 * service. The instances follow the contract of {@link Annotation}: they are equal to, and hash
 * like, annotations of the same type and member values read from class files.
 */
public final class Annotations
{
    /**
     * Builds an annotation instance one member at a time; members not given take their defaults.
     */
    public static final class Builder<A extends Annotation>
    {
        private Builder(Class<A> type)
        {
            // Rejecting other types here keeps build() from proxying an ordinary interface.
            if (!type.isAnnotation()) {
                throw new IllegalArgumentException(type.getName() + " is not an annotation type");
            }
            this.type = type;
        }

        /**
         * Sets the value of a member.
         *
         * @throws IllegalArgumentException if the annotation has no such member, or the value does
         *                                  not fit its type
         */
        public Builder<A> property(String name, Object value)
        {
            // Throws IllegalArgumentException when name is not a member, before the value is
            // looked at.
            Method member = member(type, name);
            // Primitive members are checked against their wrapper, so an int member accepts an
            // Integer. null never fits, since an annotation member cannot hold null. An int[]
            // member needs an int[], not an Integer[].
            if (value == null || !wrap(member.getReturnType()).isInstance(value)) {
                throw new IllegalArgumentException("Value " + value + " does not fit member " + name + " of " + type.getName());
            }
            // A later call with the same name replaces the earlier value.
            values.put(name, value);
            return this;
        }

        /**
         * Makes the annotation instance.
         *
         * @throws IncompleteAnnotationException if a member without a default was not given
         */
        public A build()
        {
            Map<String, Object> members = new LinkedHashMap<>();
            // Members come from getDeclaredMethods(), so their order, and the order toString()
            // lists them in, is whatever that call returns.
            for (Method method : members(type)) {
                Object value = values.containsKey(method.getName()) ? values.get(method.getName()) : method.getDefaultValue();
                // getDefaultValue() is null for a member without a default, so a member neither
                // given nor defaulted stops the build.
                if (value == null) {
                    throw new IncompleteAnnotationException(type, method.getName());
                }
                // Arrays are copied so a later change to the caller's array does not reach the
                // instance.
                members.put(method.getName(), copy(value));
            }
            // Annotation types loaded by the bootstrap loader report a null class loader; this
            // class's loader is used for the proxy in that case.
            ClassLoader loader = type.getClassLoader() == null ? Annotations.class.getClassLoader() : type.getClassLoader();
            // The proxy implements only the annotation interface, and every method call on it goes
            // to the Literal.
            return type.cast(Proxy.newProxyInstance(loader, new Class<?>[] { type }, new Literal(type, members)));
        }

        private final Class<A> type;

        private final Map<String, Object> values = new LinkedHashMap<>();
    }

    /**
     * Starts an annotation instance of the given type.
     */
    public <A extends Annotation> Builder<A> create(Class<A> type)
    {
        // The Builder constructor checks the type, so a type that is not an annotation fails here.
        return new Builder<A>(type);
    }

    /**
     * Makes an annotation instance whose {@code value} member is the given value, for example
     * {@code literal(Named.class, "admin")}.
     */
    public <A extends Annotation> A literal(Class<A> type, Object value)
    {
        // Throws IllegalArgumentException for a type with no value member, and
        // IncompleteAnnotationException if another member has no default.
        return create(type).property("value", value).build();
    }

    /**
     * Answers the calls made on an annotation instance made here.
     */
    private static final class Literal implements InvocationHandler, Serializable
    {
        Literal(Class<? extends Annotation> type, Map<String, Object> members)
        {
            this.type = type;
            this.members = members;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            int count = method.getParameterCount();
            // equals(Object) is recognised by name, parameter count and parameter type together,
            // so an overload with another parameter type is not taken for it.
            if (count == 1 && "equals".equals(name) && method.getParameterTypes()[0] == Object.class) {
                return equalTo(proxy, args[0]);
            }
            // Apart from equals, every method answered has no parameters, and a name counts as a
            // member only when it is a key of members.
            if (count == 0) {
                switch (name) {
                    case "hashCode":
                        return hash();
                    case "toString":
                        return text();
                    case "annotationType":
                        return type;
                    default:
                        if (members.containsKey(name)) {
                            // A fresh copy of an array value is returned on each call, so a caller
                            // changing it cannot change the instance.
                            return copy(members.get(name));
                        }
                }
            }
            // Reached by anything else, e.g. a zero-argument method that is not a member.
            throw new IllegalStateException("Unexpected method " + method + " on annotation " + type.getName());
        }

        private boolean equalTo(Object proxy, Object other)
        {
            if (proxy == other) {
                return true;
            }
            // The other object need only implement the annotation type, so an annotation read from
            // a class file can be equal to one made here.
            if (!type.isInstance(other)) {
                return false;
            }
            for (Map.Entry<String, Object> member : members.entrySet()) {
                Object otherValue;
                try {
                    // Each member is read from the other object by calling its accessor
                    // reflectively; setAccessible(true) allows that when the annotation type is
                    // not public.
                    Method method = type.getDeclaredMethod(member.getKey());
                    method.setAccessible(true);
                    otherValue = method.invoke(other);
                }
                catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
                    // Any failure to read the other value counts as unequal instead of being
                    // thrown.
                    return false;
                }
                // deepEquals compares array values element by element, e.g. two separate
                // String[]{"a"} values are equal.
                if (!Objects.deepEquals(member.getValue(), otherValue)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The hash {@link Annotation#hashCode()} defines: the sum over the members of
         * {@code (127 * name.hashCode()) ^ valueHash}.
         */
        private int hash()
        {
            int hash = 0;
            for (Map.Entry<String, Object> member : members.entrySet()) {
                // For a single member value="admin" the hash is (127 * "value".hashCode()) ^
                // "admin".hashCode().
                hash += (127 * member.getKey().hashCode()) ^ valueHash(member.getValue());
            }
            return hash;
        }

        private String text()
        {
            StringBuilder text = new StringBuilder("@").append(type.getCanonicalName()).append('(');
            // When value is the only member, just its value is printed inside the parentheses;
            // otherwise name=value pairs are listed, separated by ", ".
            if (members.size() == 1 && members.containsKey("value")) {
                appendValue(text, members.get("value"));
            }
            else {
                String separator = "";
                for (Map.Entry<String, Object> member : members.entrySet()) {
                    text.append(separator).append(member.getKey()).append('=');
                    appendValue(text, member.getValue());
                    separator = ", ";
                }
            }
            return text.append(')').toString();
        }

        private final Map<String, Object> members;

        private final Class<? extends Annotation> type;

        private static final long serialVersionUID = 1L;
    }

    private static void appendValue(StringBuilder text, Object value)
    {
        // Arrays print as braces around their elements, recursing for each element.
        if (value.getClass().isArray()) {
            text.append('{');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    text.append(", ");
                }
                appendValue(text, Array.get(value, i));
            }
            text.append('}');
        }
        else if (value instanceof String) {
            text.append('"');
            for (char c : ((String)value).toCharArray()) {
                // Only double quotes and backslashes are escaped, e.g. a"b prints as "a\"b".
                if (c == '"' || c == '\\') {
                    text.append('\\');
                }
                text.append(c);
            }
            text.append('"');
        }
        else if (value instanceof Character) {
            text.append('\'').append(value).append('\'');
        }
        else if (value instanceof Class) {
            // Class values print as their canonical name followed by .class, and enums as their
            // constant name.
            text.append(((Class<?>)value).getCanonicalName()).append(".class");
        }
        else if (value instanceof Enum) {
            text.append(((Enum<?>)value).name());
        }
        else {
            text.append(value);
        }
    }

    /**
     * Arrays are copied, so a caller cannot change the value held by an annotation instance.
     */
    private static Object copy(Object value)
    {
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            // The copy has the original's component type, so primitive arrays stay primitive; the
            // copy is shallow.
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, copy, 0, length);
            return copy;
        }
        return value;
    }

    private static Method member(Class<? extends Annotation> type, String name)
    {
        for (Method method : members(type)) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no member named " + name);
    }

    private static Method[] members(Class<? extends Annotation> type)
    {
        // Only zero-parameter instance methods that are not synthetic count, so a static or
        // synthetic method declared on the type is not taken for a member.
        return Arrays.stream(type.getDeclaredMethods())
        .filter(m -> m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic())
        .toArray(Method[]::new);
    }

    private static int valueHash(Object value)
    {
        // Object arrays are hashed with Arrays.hashCode.
        if (value instanceof Object[]) {
            return Arrays.hashCode((Object[])value);
        }
        if (value.getClass().isArray()) {
            // Primitive arrays are hashed as Arrays.hashCode hashes them, boxing each element;
            // e.g. int[]{1, 2} gives 31 * (31 * 1 + 1) + 2 = 994.
            int hash = 1;
            for (int i = 0; i < Array.getLength(value); i++) {
                hash = 31 * hash + Array.get(value, i).hashCode();
            }
            return hash;
        }
        return value.hashCode();
    }

    private static Class<?> wrap(Class<?> type)
    {
        if (!type.isPrimitive()) {
            return type;
        }
        // The one element of a new primitive array is its default value boxed, whose class is the
        // wrapper, e.g. int gives Integer.
        return Array.get(Array.newInstance(type, 1), 0).getClass();
    }

    /**
     * Instances come only from INSTANCE.
     */
    private Annotations()
    {
    }

    /**
     * The shared instance.
     */
    public static final Annotations INSTANCE = new Annotations();
}
