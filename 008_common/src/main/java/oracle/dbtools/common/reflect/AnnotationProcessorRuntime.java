/*
 * Runs annotation processors outside the compiler, against reflection objects instead of source
 * code. The constructor indexes each given AnnotatedElement under the class name of every
 * annotation it carries. call() creates each processor type in turn, inits it with a
 * ProcessingEnvironment built from the inner fixtures, and runs two rounds. In each round the
 * processor gets TypeElement wrappers for its supported annotation names, plus a RoundEnvironment
 * whose getElementsAnnotatedWith reads that index and wraps packages, classes and fields as
 * Elements. Messages go to standard output, an ERROR message aborts with IllegalStateException,
 * and one FilerFixture receives the files written by all processors.
 */
package oracle.dbtools.common.reflect;

import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ElementVisitor;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;

/**
 * Implements Callable returning itself, so a caller can run the processors and then keep using the
 * same runtime, for example its filer contents.
 */
class AnnotationProcessorRuntime implements Callable<AnnotationProcessorRuntime>{
	/**
	 * Keyed by Class.getName of each annotation type; an element carrying two annotations is
	 * stored under both keys.
	 */
	private final MultiAssociativeArray<String,AnnotatedElement> annotatedElements;
	private final Elements elements;
	/**
	 * Created once and handed out by the environment to every processor and round, so all
	 * generated files go through the same store.
	 */
	private final FilerFixture filer;
	private final Messager messager;
	private final ProcessingEnvironment processingEnvironment;
	/**
	 * Each processor type needs a no-argument constructor, since instances are made through
	 * getDeclaredConstructor().newInstance().
	 */
	private final Class<? extends Processor>[] processorTypes;

	/**
	 * getAnnotations only returns annotations retained at run time, so an element marked with a
	 * CLASS- or SOURCE-retained annotation is never indexed and a processor for it finds nothing.
	 */
	public AnnotationProcessorRuntime(FileResourceFactory factory, Iterable<AnnotatedElement> elements, Class<? extends Processor>... processorTypes){
		this.processorTypes = processorTypes;
		this.messager = new MessagerFixture();
		this.filer = new FilerFixture(factory);
		this.elements = new ElementsFixture();
        this.processingEnvironment = new ProcessingEnvironmentFixture();
        MultiAssociativeArrays.Builder<String, AnnotatedElement> annotatedElements = MultiAssociativeArrays.builder();
        for (AnnotatedElement element : elements){
		    for (Annotation annotation : element.getAnnotations()){
		        Class<? extends Annotation> annotationType = annotation.annotationType();
		        annotatedElements.add(annotationType.getName(), element);
            }
        }
        this.annotatedElements = annotatedElements.build();
    }

    public AnnotationProcessorRuntime(Iterable<AnnotatedElement> elements, Class<? extends Processor>... processorTypes){
	    this(new MemoryResourceFactory(), elements, processorTypes);
    }

    /**
     * Creates a throwaway instance of each processor just to read getSupportedAnnotationTypes,
     * loads each name with Class.forName and keeps only annotation types. The LinkedHashSet keeps
     * first-seen order and drops a type that two processors both support. Any failure, including a
     * supported name that Class.forName cannot load such as a "*" pattern, is rethrown as
     * IllegalStateException.
     */
    public Set<Class<? extends Annotation>> annotationTypes(){
        Set<Class<? extends Annotation>> annotationTypes = new LinkedHashSet<Class<? extends Annotation>>();
	    for (Class<? extends Processor> processorType : processorTypes) {
            try {
                Processor processor = processorType.getDeclaredConstructor().newInstance();
                Set<String> supportedAnnotations = processor.getSupportedAnnotationTypes();
                for (String annotation : supportedAnnotations) {
                    Class<?> type = Class.forName(annotation);
                    // Names that load as ordinary classes or interfaces are skipped silently.
                    if (type.isAnnotation()) {
                        annotationTypes.add((Class<? extends Annotation>) type);
                    }
                }
            }catch(Throwable e) {
		        throw new IllegalStateException(e);
            }
        }
	    return annotationTypes;
    }

    @Override
    public AnnotationProcessorRuntime call() throws Exception{
    	for (Class<? extends Processor> processorType : this.processorTypes){
    		Processor processor = processorType.getDeclaredConstructor().newInstance();
    		// init has to come before any process call, because a processor normally caches the
    		// environment's utilities here.
    		processor.init(this.processingEnvironment);
    		this.firstPass(processor);
    		this.secondPass(processor);
    	}
        return this;
    }

    private void firstPass(Processor processor){
    	RoundEnvironmentFixture roundEnv = new RoundEnvironmentFixture(RoundStatus.FIRST_PASS);
    	this.process(roundEnv, processor);
    }
    
    /**
     * Rebuilds the annotation set for every round from the processor's supported names; a name
     * that cannot be loaded becomes IllegalStateException.
     */
    private void process(RoundEnvironment roundEnv, Processor processor){
    	try{
	    	Set<TypeElement> types = new LinkedHashSet<TypeElement>();
	    	for (String type : processor.getSupportedAnnotationTypes()){
	    		types.add(new TypeElementFixture(Class.forName(type)));
	    	}
	    	// The boolean returned by process is ignored, so a processor claiming its annotations
	    	// does not hide them from the next processor.
	    	processor.process(types, roundEnv);
    	}catch (ClassNotFoundException e){
    		throw new IllegalStateException(e);
    	}
    }
    
    /**
     * The second round offers exactly the same annotated elements again, with processingOver true,
     * so a processor sees its elements in both rounds.
     */
    private void secondPass(Processor processor){
    	RoundEnvironmentFixture roundEnv = new RoundEnvironmentFixture(RoundStatus.SECOND_PASS	);
    	this.process(roundEnv, processor);
    }
    
    /**
     * Maps reflection modifier bits to model modifiers; a public static final member gives a set
     * holding PUBLIC, STATIC and FINAL.
     */
    static Set<Modifier> modifiers(int mod){
   		Set<Modifier> mods = EnumSet.noneOf(Modifier.class);
   		if (java.lang.reflect.Modifier.isAbstract(mod)) mods.add(Modifier.ABSTRACT);
   		if (java.lang.reflect.Modifier.isFinal(mod)) mods.add(Modifier.FINAL);
   		if (java.lang.reflect.Modifier.isNative(mod)) mods.add(Modifier.NATIVE);
   		if (java.lang.reflect.Modifier.isPrivate(mod)) mods.add(Modifier.PRIVATE);
   		if (java.lang.reflect.Modifier.isProtected(mod)) mods.add(Modifier.PROTECTED);
   		if (java.lang.reflect.Modifier.isPublic(mod)) mods.add(Modifier.PUBLIC);
   		if (java.lang.reflect.Modifier.isStatic(mod)) mods.add(Modifier.STATIC);
   		if (java.lang.reflect.Modifier.isStrict(mod)) mods.add(Modifier.STRICTFP);
   		if (java.lang.reflect.Modifier.isSynchronized(mod)) mods.add(Modifier.SYNCHRONIZED);
   		if (java.lang.reflect.Modifier.isTransient(mod)) mods.add(Modifier.TRANSIENT);
   		if (java.lang.reflect.Modifier.isVolatile(mod)) mods.add(Modifier.VOLATILE);
   		return mods;
    }
    
    /**
     * Backs every model query that has no reflection counterpart here; the return statements after
     * the calls are never reached and only satisfy the compiler.
     */
    static void unimplemented(){
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Selects which round a RoundEnvironmentFixture reports; only SECOND_PASS makes processingOver
     * true.
     */
    enum RoundStatus{FIRST_PASS, SECOND_PASS};

    /**
     * Only package and type lookups are answered; every other query throws
     * UnsupportedOperationException.
     */
    private class	ElementsFixture implements Elements{
    	public List<? extends AnnotationMirror> getAllAnnotationMirrors(Element element){
    		unimplemented();
    		return null;
    	}
    	public List<? extends Element> getAllMembers(TypeElement type){
    		unimplemented();
    		return null;
    	}
    	public Name getBinaryName(TypeElement type){
    		unimplemented();
    		return null;
    	}
    	public String getConstantExpression(Object value){
    		unimplemented();
    		return null;
    	}
    	public String getDocComment(Element element){
    		unimplemented();
    		return null;
    	}
    	public Map<? extends ExecutableElement, ? extends AnnotationValue> getElementValuesWithDefaults(AnnotationMirror annotationMirror){
    		unimplemented();
    		return null;
    	}
    	public Name getName(CharSequence name){
    		unimplemented();
    		return null;
    	}
    	public PackageElement getPackageElement(CharSequence name){
    		// Package.getPackage returns null for a package the class loader does not know, and
    		// that null is passed to the wrapper as it is.
    		return new PackageElementFixture(Package.getPackage(name.toString()));
    	}
    	public PackageElement getPackageOf(Element type){
    		unimplemented();
    		return null;
    	}
    	/**
    	 * The name must be one Class.forName accepts, so a nested type needs its binary form with
    	 * '$'; an unknown name throws IllegalStateException.
    	 */
    	public TypeElement getTypeElement(CharSequence name){
    		try{
    			return new TypeElementFixture(Class.forName(name.toString()));
    		}catch (ClassNotFoundException e){
    			throw new IllegalStateException(e);
    		}
    	}
    	public boolean hides(Element hider, Element hidden){
    		unimplemented();
    		return false;
    	}
    	public boolean isDeprecated(Element element){
    		unimplemented();
    		return false;
    	}
    	public boolean isFunctionalInterface(TypeElement type){
    		unimplemented();
    		return false;
    	}
    	public boolean overrides(ExecutableElement overrider, ExecutableElement overridden, TypeElement type){
    		unimplemented();
    		return false;
    	}
    	public void printElements(Writer writer, Element... elements){
    		unimplemented();
    	}
    }
    
    /**
     * Wraps a reflected Field so that a processor can read its kind, simple name, modifiers and
     * declaring type; every other query throws.
     */
    private static class FieldElementFixture implements VariableElement{
    	
    	private final Field field;
    	public FieldElementFixture(Field field){
    		this.field = field;
    	}
    	
    	public <R, P> R accept(ElementVisitor<R,P> visitor, P param){
    		unimplemented();
    		return null;
    	}
    	public TypeMirror asType(){
    		unimplemented();
    		return null;
    	}
    	public <A extends Annotation> A getAnnotation(Class<A> annotationType){
    		unimplemented();
    		return null;
    	}
    	public List<? extends AnnotationMirror> getAnnotationMirrors(){
    		unimplemented();
    		return null;
    	}
    	public <A extends Annotation> A[] getAnnotationsByType(Class<A> annotationType){
    		unimplemented();
    		return null;
    	}
    	public Object getConstantValue(){
    		unimplemented();
    		return null;
    	}
    	public List<? extends Element> getEnclosedElements(){
    		unimplemented();
    		return null;
    	}
    	public Element getEnclosingElement(){
    		return new TypeElementFixture(this.field.getDeclaringClass());
    	}
    	public ElementKind getKind(){
    		return ElementKind.FIELD;
    	}
    	/**
    	 * Tests the same bits as AnnotationProcessorRuntime.modifiers, directly against the
    	 * reflection constants.
    	 */
    	public Set<Modifier> getModifiers(){
    		int intModifiers = this.field.getModifiers();
    		EnumSet<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
    		if ((intModifiers & java.lang.reflect.Modifier.ABSTRACT) != 0) modifiers.add(Modifier.ABSTRACT);
    		if ((intModifiers & java.lang.reflect.Modifier.FINAL) != 0) modifiers.add(Modifier.FINAL);
    		if ((intModifiers & java.lang.reflect.Modifier.NATIVE) != 0) modifiers.add(Modifier.NATIVE);
    		if ((intModifiers & java.lang.reflect.Modifier.PRIVATE) != 0) modifiers.add(Modifier.PRIVATE);
    		if ((intModifiers & java.lang.reflect.Modifier.PROTECTED) != 0) modifiers.add(Modifier.PROTECTED);
    		if ((intModifiers & java.lang.reflect.Modifier.PUBLIC) != 0) modifiers.add(Modifier.PUBLIC);
    		if ((intModifiers & java.lang.reflect.Modifier.STATIC) != 0) modifiers.add(Modifier.STATIC);
    		if ((intModifiers & java.lang.reflect.Modifier.STRICT) != 0) modifiers.add(Modifier.STRICTFP);
    		if ((intModifiers & java.lang.reflect.Modifier.SYNCHRONIZED) != 0) modifiers.add(Modifier.SYNCHRONIZED);
    		if ((intModifiers & java.lang.reflect.Modifier.TRANSIENT) != 0) modifiers.add(Modifier.TRANSIENT);
    		if ((intModifiers & java.lang.reflect.Modifier.VOLATILE) != 0) modifiers.add(Modifier.VOLATILE);
    		return modifiers;
    	}
    	public Name getSimpleName(){
    		return new NameFixture(this.field.getName());
    	}
    }
    
    /**
     * Prints only the message text to standard output, dropping the kind and element. Throwing on
     * ERROR after printing means processing stops at the first error.
     */
    private class MessagerFixture implements Messager{
    	public void printMessage(Diagnostic.Kind kind, CharSequence msg){
    		System.out.println(msg);
    		if (Diagnostic.Kind.ERROR == kind) throw new IllegalStateException(msg.toString());
    	}
    	public void printMessage(Diagnostic.Kind kind, CharSequence msg, Element element){
    		this.printMessage(kind, msg);
    	}
    	public void printMessage(Diagnostic.Kind kind, CharSequence msg, Element element, AnnotationMirror annotationMirror){
    		this.printMessage(kind, msg);
    	}
    	public void printMessage(Diagnostic.Kind kind, CharSequence msg, Element element, AnnotationMirror annotationMirror, AnnotationValue annotationValue){
    		this.printMessage(kind, msg);
    	}
    }
    
    /**
     * Hands out the runtime's shared fixtures and reports RELEASE_8 as the source version;
     * options, locale and type utilities throw.
     */
    private class ProcessingEnvironmentFixture implements ProcessingEnvironment{
    	public Elements getElementUtils(){
    		return elements;
    	}
    	public Filer getFiler(){
    		return filer;
    	}
    	public Locale getLocale(){
    		unimplemented();
    		return null;
    	}
    	public Messager getMessager(){
    		return messager;
    	}
    	public Map<String, String> getOptions(){
    		unimplemented();
    		return null;
    	}
    	public SourceVersion getSourceVersion(){
    		return SourceVersion.RELEASE_8;
    	}
    	public Types getTypeUtils(){
    		unimplemented();
    		return null;
    	}
    }
    
    /**
     * A new instance is created for each round; its status is the only difference between the two
     * rounds.
     */
    private class RoundEnvironmentFixture implements RoundEnvironment{
    	
    	private final RoundStatus status;
		private RoundEnvironmentFixture(RoundStatus status){
			this.status = status;
		}
		
		/**
		 * Always false, because an ERROR message already throws instead of being recorded.
		 */
		public boolean errorRaised(){
			return false;
		}
		public Set<? extends Element> getElementsAnnotatedWith(Class<? extends Annotation> annotationType){
			String typeName = annotationType.getName();
			return this.annotatedElements(typeName);
		}
		public Set<? extends Element> getElementsAnnotatedWith(TypeElement annotationType){
			String typeName = annotationType.getQualifiedName().toString();
			return this.annotatedElements(typeName);
		}
		/**
		 * There are no root elements, so a processor only finds work through
		 * getElementsAnnotatedWith.
		 */
		public Set<? extends Element> getRootElements(){
			return Collections.emptySet();
		}
		public boolean processingOver(){
			return RoundStatus.SECOND_PASS == this.status;
		}
		/**
		 * Handles only Package, Class and Field. Any other indexed element, such as a Method,
		 * passes the constructor but throws UnsupportedOperationException once a round asks for
		 * one of its annotations.
		 */
		private Element adapt(AnnotatedElement match){
            Element	element = null;
            if (match instanceof Package)
			    element = new PackageElementFixture((Package) match);
			else if (match instanceof Class){
            	element = new TypeElementFixture((Class<?>) match);
			}
            else if (match instanceof Field){
            	element = new FieldElementFixture((Field) match);
			}
			else{
				unimplemented();
			}
			return element;
		}
		/**
		 * Builds new wrapper objects on every call, so the two rounds hand out different Element
		 * instances for the same reflected element.
		 */
		private Set<? extends Element> annotatedElements(String typeName){
			Set<Element> elements = new LinkedHashSet<Element>();
            Iterable<AnnotatedElement> matches = annotatedElements.values(typeName);
            // When no element carries the annotation and the lookup yields null, the result is an
            // empty set.
            if (matches != null){
	            for (AnnotatedElement match : matches){
	            	Element element = this.adapt(match);
		            elements.add(element);
	            }
            }
			return elements;
		}
    }
    
}
