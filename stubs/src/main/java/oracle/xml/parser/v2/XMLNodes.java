// Stand-in for the vendor's XML parser: the views behind XMLNode and XMLDocument, not a vendor type.
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes and unwraps the {@link XMLNode} views of JDK DOM nodes. A view is a proxy whose calls go to
 * the JDK node: node arguments are unwrapped first, node results wrapped again. The view of a node
 * is kept in the node's user data, so a node has one view.
 */
final class XMLNodes
{
    private static final String VIEW = XMLNodes.class.getName();

    private XMLNodes()
    {
    }

    static XMLNode wrap(final Node node)
    {
        if (node == null || node instanceof XMLNode)
        {
            return (XMLNode) node;
        }
        final Object existing = node.getUserData(VIEW);
        if (existing instanceof XMLNode)
        {
            return (XMLNode) existing;
        }
        final Set<Class<?>> interfaces = new LinkedHashSet<>();
        interfaces.add(node instanceof Document ? XMLDocument.class : XMLNode.class);
        collect(node.getClass(), interfaces);
        // Unlike the vendor parser, whose own node classes are themselves XMLNode objects, each
        // JDK node here gets a separate proxy view, so a view and the node behind it are distinct
        // objects, and the view implements only XMLNode or XMLDocument plus the org.w3c.dom node
        // interfaces found on the node's class and its supertypes.
        final XMLNode view = (XMLNode) Proxy.newProxyInstance(XMLNodes.class.getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new View(node));
        node.setUserData(VIEW, view, null);
        return view;
    }

    static Object unwrap(final Object value)
    {
        if (value instanceof XMLNode && Proxy.isProxyClass(value.getClass())
                && Proxy.getInvocationHandler(value) instanceof View)
        {
            return ((View) Proxy.getInvocationHandler(value)).node;
        }
        return value;
    }

    private static void collect(final Class<?> type, final Set<Class<?>> interfaces)
    {
        if (type == null)
        {
            return;
        }
        for (final Class<?> iface : type.getInterfaces())
        {
            if (Node.class.isAssignableFrom(iface) && iface.getName().startsWith("org.w3c.dom."))
            {
                interfaces.add(iface);
            }
            collect(iface, interfaces);
        }
        collect(type.getSuperclass(), interfaces);
    }

    /**
     * Wraps a result by the type the method declares: node lists and attribute maps become views
     * of their nodes, nodes become views.
     */
    private static Object wrapResult(final Class<?> declared, final Object result)
    {
        if (result == null)
        {
            return null;
        }
        if (NodeList.class.isAssignableFrom(declared))
        {
            return new ViewList((NodeList) result);
        }
        if (NamedNodeMap.class.isAssignableFrom(declared))
        {
            return new ViewMap((NamedNodeMap) result);
        }
        if (Node.class.isAssignableFrom(declared))
        {
            return wrap((Node) result);
        }
        return result;
    }

    /**
     * Forwards the calls of a view to its node.
     */
    private static final class View implements InvocationHandler
    {
        final Node node;

        View(final Node node)
        {
            this.node = node;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
            {
                switch (method.getName())
                {
                    case "equals":
                        return this.node.equals(unwrap(args[0]));
                    case "hashCode":
                        return this.node.hashCode();
                    default:
                        return this.node.toString();
                }
            }
            final Object[] unwrapped = args == null ? null : args.clone();
            if (unwrapped != null)
            {
                for (int i = 0; i < unwrapped.length; i++)
                {
                    unwrapped[i] = unwrap(unwrapped[i]);
                }
            }
            try
            {
                return wrapResult(method.getReturnType(), method.invoke(this.node, unwrapped));
            }
            catch (final InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
    }

    /**
     * A node list whose nodes are views.
     */
    private static final class ViewList implements NodeList
    {
        private final NodeList list;

        ViewList(final NodeList list)
        {
            this.list = list;
        }

        @Override
        public int getLength()
        {
            return this.list.getLength();
        }

        @Override
        public Node item(final int index)
        {
            return wrap(this.list.item(index));
        }
    }

    /**
     * An attribute map whose nodes are views.
     */
    private static final class ViewMap implements NamedNodeMap
    {
        private final NamedNodeMap map;

        ViewMap(final NamedNodeMap map)
        {
            this.map = map;
        }

        @Override
        public int getLength()
        {
            return this.map.getLength();
        }

        @Override
        public Node getNamedItem(final String name)
        {
            return wrap(this.map.getNamedItem(name));
        }

        @Override
        public Node getNamedItemNS(final String namespaceURI, final String localName)
        {
            return wrap(this.map.getNamedItemNS(namespaceURI, localName));
        }

        @Override
        public Node item(final int index)
        {
            return wrap(this.map.item(index));
        }

        @Override
        public Node removeNamedItem(final String name)
        {
            return wrap(this.map.removeNamedItem(name));
        }

        @Override
        public Node removeNamedItemNS(final String namespaceURI, final String localName)
        {
            return wrap(this.map.removeNamedItemNS(namespaceURI, localName));
        }

        @Override
        public Node setNamedItem(final Node arg)
        {
            return wrap(this.map.setNamedItem((Node) unwrap(arg)));
        }

        @Override
        public Node setNamedItemNS(final Node arg)
        {
            return wrap(this.map.setNamedItemNS((Node) unwrap(arg)));
        }
    }
}
