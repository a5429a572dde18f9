/*
 * Stands for one constructor parameter, known only by its raw class and its annotations, for the
 * annotation-processing fixtures. Annotation lookup searches the array copied at construction,
 * while getConstantValue, getEnclosedElements and getModifiers give fixed empty answers. A
 * parameter name is not held, so toString gives the type name instead.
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
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

/**
 * Presents a constructor parameter, known by its type and annotations, as a PARAMETER element.
 * Kind, modifiers and annotations are backed; the other members throw
 * UnsupportedOperationException.
 */
class VariableElementFixture implements VariableElement
{
    VariableElementFixture(Class<?> type, Annotation[] annotations)
    {
        this.type = type;
        // The array is copied, so later changes by the caller do not reach this fixture; it must
        // not be null, and Constructors.getParameterAnnotations supplies empty arrays for
        // parameters without annotations.
        this.annotations = annotations.clone();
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
    public <A extends Annotation> A getAnnotation(Class<A> annotationType)
    {
        // Returns the first match in array order; with an empty array the result is null.
        for (Annotation annotation : annotations) {
            if (annotationType.isInstance(annotation)) {
                return annotationType.cast(annotation);
            }
        }
        return null;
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
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public Object getConstantValue()
    {
        // A parameter never has a constant value.
        return null;
    }

    @Override
    public List<? extends Element> getEnclosedElements()
    {
        // A parameter encloses no elements.
        return Collections.emptyList();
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
        return ElementKind.PARAMETER;
    }

    @Override
    public Set<Modifier> getModifiers()
    {
        // Modifiers such as final are not recorded for parameters.
        return Collections.emptySet();
    }

    @Override
    public Name getSimpleName()
    {
        AnnotationProcessorRuntime.unimplemented();
        return null;
    }

    @Override
    public String toString()
    {
        // Gives the parameter's class name, for example "java.lang.String".
        return type.getName();
    }

    private final Annotation[] annotations;

    private final Class<?> type;
}
