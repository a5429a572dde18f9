/*
 * Presents a reflected Constructor as an ExecutableElement. Its kind, declaring type, modifiers,
 * annotations and parameters are read from the Constructor, and every other query throws through
 * AnnotationProcessorRuntime.unimplemented.
 */
package oracle.dbtools.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

class ConstructorFixture implements ExecutableElement{

	private final Constructor<?> ctor;
	
	/**
	 * Returns the reflection signature, which makes the element readable in printed processor
	 * messages.
	 */
	public String toString(){
		return this.ctor.toString();
	}

	public ConstructorFixture(Constructor<?> ctor){
		this.ctor = ctor;
	}
	
	public <R, P> R accept(ElementVisitor<R,P> visitor, P param){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public TypeMirror asType(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public <A extends Annotation> A getAnnotation(Class<A> annotationType){
		// Reads straight from reflection, so only runtime-retained annotations are found and null
		// means the annotation is absent.
		return this.ctor.getAnnotation(annotationType);
	}
	public List<? extends AnnotationMirror> getAnnotationMirrors(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public <A extends Annotation> A[] getAnnotationsByType(Class<A> annotationType){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public AnnotationValue getDefaultValue(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public List<? extends Element> getEnclosedElements(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public Element getEnclosingElement(){
		return new TypeElementFixture(this.ctor.getDeclaringClass());
	}
	public ElementKind getKind(){
		return ElementKind.CONSTRUCTOR;
	}
	public Set<Modifier> getModifiers(){
		// Uses the shared bit mapping; a public constructor yields a set holding only PUBLIC.
		return AnnotationProcessorRuntime.modifiers(this.ctor.getModifiers());
	}
	public List<? extends VariableElement> getParameters(){
		List<VariableElement> parameters = new ArrayList<VariableElement>();
		for (int i = 0; i < this.ctor.getParameterTypes().length; i ++){
			Class<?> parameter = this.ctor.getParameterTypes()[i];
			Annotation[] annotations = this.ctor.getParameterAnnotations()[i];
			VariableElement element = new VariableElementFixture(parameter, annotations);
			parameters.add(element);
		}
		return parameters;
	}
	public TypeMirror getReceiverType(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public TypeMirror getReturnType(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public Name getSimpleName(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public List<? extends TypeMirror> getThrownTypes(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public List<? extends TypeParameterElement> getTypeParameters(){
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	public boolean isDefault(){
		AnnotationProcessorRuntime.unimplemented();
		return false;
	}
	public boolean isVarArgs(){
		AnnotationProcessorRuntime.unimplemented();
		return false;
	}
}
