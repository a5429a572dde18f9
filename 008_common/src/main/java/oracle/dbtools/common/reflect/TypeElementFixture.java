/*
 * Wraps a reflected Class as a type element for the annotation-processing fixtures. Navigation
 * makes new fixtures on each call: getEnclosingElement climbs to a fixture for the enclosing
 * class, or to a PackageElementFixture for a top-level class, and getEnclosedElements lists only
 * the declared constructors. Because equality and hash code follow the wrapped Class, fixtures
 * made separately for the same class compare equal. Kind and nesting are found by testing the
 * Class in a set order.
 */
package oracle.dbtools.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.NestingKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.type.TypeMirror;

/**
 * Presents a reflected class as a type element. Names, kind, nesting, modifiers, annotations, the
 * enclosing element and the constructors (as enclosed elements) are backed; the other members
 * throw UnsupportedOperationException. The qualified name is the binary name, as the annotation
 * index of {@link AnnotationProcessorRuntime} uses.
 */
class TypeElementFixture implements TypeElement
{
    TypeElementFixture(Class<?> type)
    {
        this.type = type;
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
        // Equal only for the same Class object, so classes of one name loaded by different class
        // loaders stay distinct.
        return obj instanceof TypeElementFixture && ((TypeElementFixture)obj).type.equals(type);
    }

    @Override
    public <A extends Annotation> A getAnnotation(Class<A> annotationType)
    {
        // Class.getAnnotation also returns annotations marked Inherited that are declared on a
        // superclass.
        return type.getAnnotation(annotationType);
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
        return type.getAnnotationsByType(annotationType);
    }

    /**
     * The declared constructors, each as a {@link ConstructorFixture}.
     */
    @Override
    public List<? extends Element> getEnclosedElements()
    {
        List<Element> constructors = new ArrayList<Element>();
        // Private constructors are included; fields, methods and nested types are not. Interfaces
        // and annotation types have no constructors, so they give an empty list.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            constructors.add(new ConstructorFixture(constructor));
        }
        return constructors;
    }

    @Override
    public Element getEnclosingElement()
    {
        // Local and anonymous classes also have an enclosing class, so their enclosing element is
        // that class, not the method around them.
        Class<?> enclosing = type.getEnclosingClass();
        if (enclosing != null) {
            return new TypeElementFixture(enclosing);
        }
        return new PackageElementFixture(type.getPackage());
    }

    @Override
    public List<? extends TypeMirror> getInterfaces()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public ElementKind getKind()
    {
        // Annotation types are interfaces too, so this test must come first or an annotation type
        // would be reported as INTERFACE.
        if (type.isAnnotation()) {
            return ElementKind.ANNOTATION_TYPE;
        }
        if (type.isInterface()) {
            return ElementKind.INTERFACE;
        }
        // The anonymous body of an enum constant is not an enum to Class.isEnum, so it falls
        // through to CLASS.
        if (type.isEnum()) {
            return ElementKind.ENUM;
        }
        return ElementKind.CLASS;
    }

    @Override
    public Set<Modifier> getModifiers()
    {
        // The reflective modifier bits are passed on for conversion to Modifier values.
        return AnnotationProcessorRuntime.modifiers(type.getModifiers());
    }

    @Override
    public NestingKind getNestingKind()
    {
        // An anonymous or local class is never a member class, so the order of these tests only
        // sorts the other cases down to TOP_LEVEL.
        if (type.isAnonymousClass()) {
            return NestingKind.ANONYMOUS;
        }
        if (type.isLocalClass()) {
            return NestingKind.LOCAL;
        }
        if (type.isMemberClass()) {
            return NestingKind.MEMBER;
        }
        return NestingKind.TOP_LEVEL;
    }

    @Override
    public Name getQualifiedName()
    {
        // The binary name, such as "Outer$Inner" for a nested class, not "Outer.Inner".
        return new NameFixture(type.getName());
    }

    @Override
    public Name getSimpleName()
    {
        // Empty for an anonymous class.
        return new NameFixture(type.getSimpleName());
    }

    @Override
    public TypeMirror getSuperclass()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public List<? extends TypeParameterElement> getTypeParameters()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public int hashCode()
    {
        return type.hashCode();
    }

    @Override
    public String toString()
    {
        return type.getName();
    }

    private final Class<?> type;
}
