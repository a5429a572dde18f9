/*
 * Filer that keeps generated files in one ResourcesFixture per output location, each made lazily
 * from the shared factory on first use. createResource writes under a relative name,
 * createSourceFile turns a qualified type name into a path under SOURCE_OUTPUT and wraps it as a
 * Java source file, and getResource reads back from a location's store. Only an empty package
 * argument is accepted, and class files are not supported.
 */
package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

public class FilerFixture implements Filer{

	private final FileResourceFactory factory;
	public FilerFixture(FileResourceFactory factory){
		this.factory = factory;
	}
	
	public JavaFileObject createClassFile(CharSequence name, Element... originatingElements) throws IOException{
		AnnotationProcessorRuntime.unimplemented();
		return null;
	}
	
	/**
	 * A non-empty pkg throws, so callers must put the whole path in relativeName with pkg "". The
	 * originating elements are ignored.
	 */
	public FileObject createResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName, Element... originatingElements) throws IOException{
		if (pkg.length() > 0){
			AnnotationProcessorRuntime.unimplemented();
		}
		// The store is created on first use and kept, so later writes and reads for the same
		// location share it.
		ResourcesFixture resources = this.locations.get(location);
		if (resources == null){
			resources = new ResourcesFixture(this.factory);
			this.locations.put(location, resources);
		}
		return resources.create(relativeName.toString());
	}
	
	public JavaFileObject createSourceFile(CharSequence name, Element... originatingElements) throws IOException{
		JavaFileManager.Location location = StandardLocation.SOURCE_OUTPUT;
		// A qualified name such as "a.b.Foo" becomes "a/b/Foo.java" under SOURCE_OUTPUT.
		String relativeName = name.toString().replace('.', '/') + ".java";
		ResourcesFixture resources = this.locations.get(location);
		if (resources == null){
			resources = new ResourcesFixture(this.factory);
			this.locations.put(location, resources);
		}
		return new JavaFileObjectFixture(resources.create(relativeName.toString()));
	}
	
	public FileObject getResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName) throws IOException{
		if (pkg.length() > 0){
			AnnotationProcessorRuntime.unimplemented();
		}
		ResourcesFixture resources = this.locations.get(location);
		// Reading from a location that was never written throws FileNotFoundException; what
		// happens for a missing name inside an existing store depends on ResourcesFixture.get.
		if (resources == null) throw new FileNotFoundException(relativeName.toString());
		return resources.get(relativeName.toString());
	}
	
	/**
	 * TreeMap needs comparable keys; StandardLocation constants are enum values and compare by
	 * declaration order.
	 */
	private final Map<JavaFileManager.Location, ResourcesFixture> locations = new TreeMap<JavaFileManager.Location, ResourcesFixture>();
	
	/**
	 * Adapts a plain FileObject to JavaFileObject. All I/O and metadata calls delegate to the
	 * target, while kind, access level and nesting are fixed as SOURCE, PUBLIC and TOP_LEVEL.
	 */
	private static class JavaFileObjectFixture implements JavaFileObject{
		private final FileObject target;
		JavaFileObjectFixture(FileObject target){
			this.target = target;
		}
		public boolean delete(){
			return target.delete();
		}
		public Modifier getAccessLevel(){
			return Modifier.PUBLIC;
		}
		public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException{
			return target.getCharContent(ignoreEncodingErrors);
		}
		public Kind getKind(){
			return Kind.SOURCE;
		}
		public long getLastModified(){
			return target.getLastModified();
		}
		public String getName(){
			return target.getName();
		}
		public NestingKind getNestingKind(){
			return NestingKind.TOP_LEVEL;
		}
		/**
		 * Accepts every name and kind, whatever file name the target has.
		 */
		public boolean isNameCompatible(String simpleName, Kind kind){
			return true;
		}
		public InputStream openInputStream()	throws IOException{
			return target.openInputStream();
		}
		public OutputStream openOutputStream() throws IOException{
			return target.openOutputStream();
		}
		public Reader openReader(boolean ignoreEncodingErrors) throws IOException{
			return target.openReader(ignoreEncodingErrors);
		}
		public Writer openWriter() throws IOException{
			return target.openWriter();
		}
		public URI toUri(){
			return target.toUri();
		}		
	}

}
