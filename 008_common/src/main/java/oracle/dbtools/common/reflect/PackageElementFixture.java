/*
 * Wraps a reflected Package as a package element for the annotation-processing fixtures, taking
 * names, annotations and unnamed status from the package name and its annotations. A new
 * NameFixture is made on every name call. Equality and hash code both use the package name alone,
 * so two fixtures for the same name are equal even when made separately, as TypeElementFixture
 * does on each getEnclosingElement call.
 */
package oracle.dbtools.common.reflect;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.type.TypeMirror;

/**
 * Presents a reflected package as a PACKAGE element. Names, kind, modifiers and annotations are
 * backed; the other members throw UnsupportedOperationException.
 */
class PackageElementFixture implements PackageElement
{
    PackageElementFixture(Package pkg)
    {
        this.pkg = pkg;
    }

    @Override
    public <R, P> R accept(ElementVisitor<R, P> visitor, P param)
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public TypeMirror asType()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compared by name rather than by Package object, which keeps this consistent with
        // hashCode.
        return obj instanceof PackageElementFixture && ((PackageElementFixture)obj).pkg.getName().equals(pkg.getName());
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> annotationType)
    {
        // Package annotations are those declared in the package-info class of the package.
        return pkg.getAnnotation(annotationType);
    }

    @Override
    public List<? extends AnnotationMirror> getAnnotationMirrors()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public <A extends Annotation> A[] getAnnotationsByType(Class<A> annotationType)
    {
        return pkg.getAnnotationsByType(annotationType);
    }

    @Override
    public List<? extends Element> getEnclosedElements()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public Element getEnclosingElement()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public ElementKind getKind()
    {
        return ElementKind.PACKAGE;
    }

    @Override
    public Set<Modifier> getModifiers()
    {
        // A package has no modifiers, so the set is always empty.
        return Collections.emptySet();
    }

    @Override
    public Name getQualifiedName()
    {
        return new NameFixture(pkg.getName());
    }

    @Override
    public Name getSimpleName()
    {
        // Takes the text after the last dot, so "java.util" gives "util"; with no dot lastIndexOf
        // is -1 and the whole name is kept, and the empty name of the unnamed package stays empty.
        String name = pkg.getName();
        return new NameFixture(name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public int hashCode()
    {
        return pkg.getName().hashCode();
    }

    @Override
    public boolean isUnnamed()
    {
        // Only the unnamed package has an empty name.
        return pkg.getName().isEmpty();
    }

    @Override
    public String toString()
    {
        return pkg.getName();
    }

    private final Package pkg;
}
