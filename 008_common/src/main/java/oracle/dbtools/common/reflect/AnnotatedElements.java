/*
 * Scans the file-system folders behind a set of super packages and builds an index from annotation
 * type names to the classes, packages and static final fields that carry them. The constructor
 * asks the parent loader for each super package's resources, keeps only file: URLs, and turns each
 * into a root directory that isValidRoot accepts. It then walks each super package folder under
 * each root, loading classes through a FolderClassLoader so that names under the prefixes are
 * defined from those roots. Each loaded class and each visited folder's package goes to add, which
 * records one AnnotationSite per declared annotation; asAnnotatedElement later turns a site back
 * into a reflective element.
 */
package oracle.dbtools.common.reflect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.lang.model.element.ElementKind;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Represents a mapping of annotation names to annotated elements detected in a set of super packages.
 */
class AnnotatedElements {

    /**
     * Name holds a binary class name, a package name, or for a field the declaring class name plus
     * "." plus the field name, for example "a.b.C.X".
     */
    static class AnnotationSite {
        private final ElementKind kind;
        private final String name;

        AnnotationSite(final ElementKind kind, final String name) {
            this.kind = kind;
            this.name = name;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            // Only PACKAGE and FIELD get their own word; CLASS and any other kind print as "class
            // ".
            switch (kind) {
                case PACKAGE:
                    builder.append("package ");
                    break;

                case FIELD:
                    builder.append("field ");
                    break;
                default:
                    builder.append("class ");
                    break;
            }
            builder.append(name);
            return builder.toString();
        }

        /**
         * Classes and fields are looked up through the given loader, and any other kind is
         * resolved as a package, which getPackage defines when it is missing. A missing class or
         * field becomes an IllegalStateException that carries only the original message.
         */
        @SuppressWarnings({ "rawtypes", "unchecked" })
        AnnotatedElement asAnnotatedElement(final ClassLoader parent) {
            try {
                if (ElementKind.CLASS == kind) {
                    return parent.loadClass(name);
                } else if (ElementKind.FIELD == kind) {
                    // Splitting at the last period turns "a.b.C.X" into declaring class "a.b.C"
                    // and field "X".
                    final int lastPeriod = name.lastIndexOf('.');
                    final String declaringClassName = name.substring(0, lastPeriod);
                    final String fieldName = name.substring(lastPeriod + 1);
                    final Class declaringClass = parent.loadClass(declaringClassName);
                    final Field field = Reflections.field(declaringClass, fieldName);
                    return field;
                }
                return getPackage(parent, name);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }

        ElementKind kind() {
            return kind;
        }

        String name() {
            return name;
        }
    }

    /**
     * Loads classes under the given package prefixes straight from the root folders and everything
     * else from the parent loader.
     */
    private static class FolderClassLoader extends ClassLoader {
        private final Iterable<String> packagePrefixes;
        private final Iterable<File> roots;

        /**
         * Only roots are checked; an empty roots list is rejected here, while the prefixes may be
         * empty, in which case every class comes from the parent.
         */
        public FolderClassLoader(final ClassLoader parent, final Iterable<String> packagePrefixes, final Iterable<File> roots) {
            super(parent);
            if (NullOrEmpty.nullOrEmpty(roots)) {
                throw new IllegalArgumentException("No root directories specified");
            }
            this.roots = roots;
            this.packagePrefixes = packagePrefixes;
        }

        /**
         * Order: a class this loader already defined, then the roots for names under a prefix,
         * then the parent. This reverses the usual parent-first order for prefixed names. The
         * prefix test is a plain startsWith, so prefix "a.b" also matches "a.bc.D".
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                boolean matchedPrefix = false;
                for (final String packagePrefix : packagePrefixes) {
                    if (name.startsWith(packagePrefix)) {
                        matchedPrefix = true;
                        break;
                    }
                }
                // A prefix class missing from every root makes loadClassFromFolder throw, so the
                // parent fallback below is used only for names outside the prefixes.
                if (matchedPrefix) {
                    c = loadClassFromFolder(name);
                }
                if (c == null) {
                    c = super.loadClass(name, false);
                }
            }
            // Resolution is applied whichever path produced the class.
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        private File findFile(final String filename) {
            // Roots are tried in iteration order, so when one class file exists under two roots
            // the first root's copy is the one defined.
            for (final File root : roots) {
                final File f = Files.file(root, filename);
                if (f.exists()) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Reads the bytes of the class file {@code filename} from the first root folder that contains it.
         */
        private byte[] loadClassData(String filename) throws IOException, ClassNotFoundException {
            final File f = findFile(filename);
            if (f == null) {
                throw new ClassNotFoundException(
                        "Could not find file named: " + filename + " it does not exist within any of the following folders: "
                                + Iterables.join(roots, ", "));
            }
            // The file length only sizes the initial buffer; drain reads the whole stream.
            final int size = (int) f.length();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            InputStream fis = null;
            try {
                fis = Files.inputStream(f);
                StreamCopy.drain(fis, bytes);
            } finally {
                // Closed in finally so the stream is released even when the copy fails.
                Closeables.close(fis);
            }
            return bytes.toByteArray();
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Class<?> loadClassFromFolder(String name) throws ClassNotFoundException, ClassFormatError {
            Class<?> c = null;

            // Turns "a.b.C" into "a/b/C.class" (using the platform separator), which findFile
            // resolves against each root.
            final String filename = name.replace('.', File.separatorChar) + ".class";
            try {
                final byte[] data = loadClassData(filename);
                // Defined by this loader, so the resulting class is a distinct runtime type from
                // any same-named class in the parent.
                c = defineClass(name, data, 0, data.length);
                if (c == null) {
                    throw new ClassNotFoundException(name);
                }
            } catch (IOException e) {
                // A read failure is reported as a ClassNotFoundException naming the file.
                throw new ClassNotFoundException("Error reading file: " + filename);
            }
            return c;
        }
    }

    /**
     * A throwaway loader that getPackage creates per call, used to look up a package through its
     * parent chain or to define one.
     */
    private static class PackageLoader extends ClassLoader {
        public PackageLoader(ClassLoader loader) {
            super(loader);
        }

        public Package definePackage(String pkgName) {
            // All specification, implementation and seal values are null, so the defined package
            // carries only its name.
            return super.definePackage(pkgName, null, null, null, null, null, null, null);
        }

        @Override
        public Package getPackage(String name) {
            final Package pkg = super.getPackage(name);
            return pkg;
        }
    }

    /**
     * Receives the finest-level traces of what each scanned element is annotated with.
     */
    private final Log log;
    /**
     * Maps an annotation type name to every site carrying it; filled only in the constructor
     * through a builder.
     */
    private final MultiAssociativeArray<String, AnnotationSite> annotatedElements;

    private final Iterable<File> roots;

    AnnotatedElements(final Log log, final ClassLoader parent, final Iterable<String> superPackages, final Iterable<String> validRoots) throws IOException {
        this.log = log;
        final MultiAssociativeArrays.Builder<String, AnnotationSite> annotatedElements = MultiAssociativeArrays.builder();

        final List<File> roots = new ArrayList<>();

        // discover the root(s) for the super package(s)
        for (final String superPackage : superPackages) {
            // Resource names always use '/', so the dotted package name is converted before the
            // lookup.
            final String path = superPackage.replace('.', '/');

            // find roots
            final Enumeration<URL> resources = parent.getResources(path);
            if (resources != null) {
                while (resources.hasMoreElements()) {
                    final URL url = resources.nextElement();
                    // Only folder URLs are kept; resources inside jars or under other protocols
                    // are not scanned.
                    if (url.getProtocol().equals("file")) {

                        /*
                         * There can be multiple root(s) for a given super-package i.e. the super-package(s)
                         * might exist within multiple jars or within a jar and an open folder.
                         */

                        final File root = root(superPackage, URLEncoding.decode(url.getFile()));
                        // For superPackage "a.b" and a decoded file path "/x/classes/a/b", root
                        // strips "a/b" and gives the "/x/classes/" base. The root is kept only if
                        // validRoots is empty or one entry equals the root folder's name.
                        if (isValidRoot(validRoots, root)) {
                            roots.add(root);
                        }
                    }
                }
            }
        }
        this.roots = roots;

        // FolderClassLoader rejects an empty root list, so construction fails with
        // IllegalArgumentException when no super package maps to an accepted file: folder.
        final ClassLoader cl = new FolderClassLoader(parent, superPackages, roots);

        // discover content in the root(s)
        for (final File root : roots) {
            // Every super package is tried under every root, and only folders that exist there are
            // walked.
            for (final String superPackage : superPackages) {
                final String path = superPackage.replace('.', '/');
                final File pkgFolder = Files.file(root, path);
                if (pkgFolder.exists()) {
                    discoverAnnotatedElements(cl, annotatedElements, root, pkgFolder);
                }
            }
        }
        // The index is fixed after this point; the lookup methods only read it.
        this.annotatedElements = annotatedElements.build();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AnnotatedElements [annotatedElements=");
        builder.append(annotatedElements);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the annotation sites for a given annotation type.
     * 
     * @param annotationType
     *            the fully qualified annotation type name
     * @return the annotation sites for a given annotation type
     */
    Iterable<AnnotationSite> annotatedElements(final String annotationType) {
        // Lookups use the fully qualified annotation name, since add keys entries by
        // annotationType().getName().
        return annotatedElements.values(annotationType);
    }

    /**
     * Returns an iterator that gives the annotations types detected in the super-packages as part of analysis.
     * 
     * @return an iterator of the annotation types
     */
    Iterable<String> annotationTypes() {
        // The index itself is handed out as the iterable of annotation type names.
        return annotatedElements;
    }

    Iterable<File> roots() {
        return roots;
    }

    /**
     * Null elements are ignored. Elements that are not a Package are recorded with kind CLASS, and
     * fields are reached only through their class below.
     */
    private void add(final MultiAssociativeArrays.Builder<String, AnnotationSite> annotatedElements, final AnnotatedElement element) {

        if (element != null) {
            ElementKind kind = ElementKind.CLASS;
            if (element instanceof Package) {
                kind = ElementKind.PACKAGE;
            }

            String name = null;
            if (element instanceof Package) {
                name = ((Package) element).getName();
            } else if (element instanceof Class) {
                name = ((Class) element).getName();
            }

            final Annotation[] declaredAnnotations = element.getDeclaredAnnotations();
            if (NullOrEmpty.nullOrEmpty(declaredAnnotations)) {
                log.finest(name + " has no annotations");
            } else {
                log.finest(name + " is annotated with: " + Arrays.toString(declaredAnnotations));
            }
            // One site is added per declared annotation, so a class with two annotations appears
            // under two keys.
            for (final Annotation annotation : declaredAnnotations) {
                annotatedElements.add(annotation.annotationType().getName(), new AnnotationSite(kind, name));
            }

            /*
             * Check the fields too
             */

            if (element instanceof Class) {
                final Class<?> type = (Class<?>) element;
                try {
                    for (final Field field : Reflections.fields(type)) {
                        // Built from the declaring class so asAnnotatedElement can split it at the
                        // last period back into class and field.
                        final String fieldName = field.getDeclaringClass().getName() + "." + field.getName();

                        if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
                            final Annotation[] declaredFieldAnnotations = field.getDeclaredAnnotations();
                            if (NullOrEmpty.nullOrEmpty(declaredFieldAnnotations)) {
                                log.finest(fieldName + " has no annotations");
                            } else {
                                log.finest(fieldName + " is annotated with: " + Arrays.toString(declaredFieldAnnotations));
                            }
                            for (final Annotation annotation : declaredFieldAnnotations) {
                                annotatedElements.add(annotation.annotationType().getName(), new AnnotationSite(ElementKind.FIELD, fieldName));
                            }
                        }
                    }
                } catch (Throwable ignore) {
                    log.finest(ignore);
                }
            }
        }
    }

    /**
     * Depth first: subfolders are walked before this folder's package is added, so every visited
     * folder, including each subpackage, yields a package entry.
     */
    private void discoverAnnotatedElements(final ClassLoader loader, final MultiAssociativeArrays.Builder<String, AnnotationSite> annotatedElements,
            final File root, final File folder) {
        final File[] children = folder.listFiles();
        for (final File child : children) {
            if (child.isDirectory()) {
                discoverAnnotatedElements(loader, annotatedElements, root, child);
            } else {
                // package-info.class is not loaded as a class; package annotations are picked up
                // through the package added after the loop.
                if (child.getName().endsWith(".class") && !"package-info.class".equals(child.getName())) {
                    // A class that fails to load comes back as null and is skipped.
                    final Class<?> type = clazz(loader, root, child);
                    if (type != null) {
                        add(annotatedElements, type);
                    }
                }
            }
        }
        // For the super package folder itself and each subfolder, the package name comes from the
        // folder's path relative to the root.
        final Package pkg = pkg(loader, root, folder);
        add(annotatedElements, pkg);
    }

    private Package pkg(final ClassLoader loader, final File root, final File child) {
        final String rootPath = root.getAbsolutePath();
        final String childPath = child.getAbsolutePath();
        // The +1 skips the separator after the root, so root "/x/classes" and folder
        // "/x/classes/a/b" give "a/b" and package "a.b".
        final String relativePath = childPath.substring(rootPath.length() + 1);
        final String name = relativePath.substring(0, relativePath.length());
        final String pkgName = name.replace(File.separatorChar, '.');
        return getPackage(loader, pkgName);
    }

    private static Class<?> clazz(final ClassLoader loader, final File root, final File child) {
        final String rootPath = root.getAbsolutePath();
        final String childPath = child.getAbsolutePath();
        final String relativePath = childPath.substring(rootPath.length() + 1);
        // "/x/classes/a/b/C.class" becomes "a/b/C" and then "a.b.C"; a nested class file
        // "C$D.class" gives the binary name "a.b.C$D" that loadClass expects.
        final String name = relativePath.substring(0, relativePath.length() - ".class".length());
        final String className = name.replace(File.separatorChar, '.');
        try {
            // Any Throwable, including linkage errors, is swallowed so one bad class does not stop
            // the scan.
            return loader.loadClass(className);
        } catch (Throwable t) {
            // classes that cannot be loaded are skipped
        }
        return null;
    }

    private static Package getPackage(final ClassLoader loader, final String pkgName) {
        // The lookup goes through the given loader's chain. A package not found there is defined
        // on this throwaway loader with only its name, so a package object is returned even for
        // folders with no loaded classes.
        final PackageLoader pkgLoader = new PackageLoader(loader);
        Package pkg = pkgLoader.getPackage(pkgName);
        if (pkg == null) {
            pkg = pkgLoader.definePackage(pkgName);
        }
        return pkg;
    }

    private static boolean isValidRoot(final Iterable<String> validRoots, final File root) {
        // A null or empty validRoots accepts every root; otherwise the root's last name element
        // must equal an entry exactly, with case counting.
        if (NullOrEmpty.nullOrEmpty(validRoots)) {
            return true;
        }
        final String name = root.getName();
        for (final String validRoot : validRoots) {
            if (validRoot.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file system root for a given package name.
     */
    private static File root(final String packageName, final String packagePath) {
        // Only the lengths matter: for "a.b" and "/x/classes/a/b" the last three characters are
        // removed, leaving "/x/classes/".
        final String path = packageName.replace('.', File.separatorChar);

        // base directory
        final String base = packagePath.substring(0, packagePath.length() - path.length());

        return Files.file(base);
    }
}
