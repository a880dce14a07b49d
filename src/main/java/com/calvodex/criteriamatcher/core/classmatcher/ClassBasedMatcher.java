package com.calvodex.criteriamatcher.core.classmatcher;

import com.calvodex.criteriamatcher.api.CriteriaMatcher;
import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;
import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.data.Criterion;
import com.calvodex.criteriamatcher.util.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Matches through a class compiled for the criteria: the criteria tree becomes one boolean expression in the
 * match method of a generated CriteriaMatcher class, which is compiled into the class file location and loaded.
 * A class file already present in that location under the class name is loaded as it is.
 */
public class ClassBasedMatcher implements CriteriaMatcher
{
    private static final Logger LOGGER = Logger.getLogger(ClassBasedMatcher.class.getName());
    private static final String CLASS_NAME_PREFIX = "CriteriaMatcher_";

    private Criteria            root;
    private CriteriaMatcher     compiledMatcher;

    /**
     * Compiles only when no class file of that name is in the directory. A class file already
     * there is loaded, and its criterion indices must match this tree's leaves.
     */
    public ClassBasedMatcher(Criteria criteria, String className, String classFilePath) throws Exception
    {
        root = criteria;
        List<Criterion> criterions = new ArrayList<>();
        // Runs before the class is made: the indices in the expression are positions in
        // criterions, which are passed to the constructor.
        String expression = toExpression(criteria, criterions);
        if (Utils.isEmpty(className))
        {
            // The name comes from the hash of criteria.toString(). Equal criteria text gives the
            // same name, and so the class file already compiled in that directory is reused.
            className = CLASS_NAME_PREFIX + Integer.toHexString(criteria.toString().hashCode());
        }
        // Without a path, a new temporary directory is made for each matcher, so it always
        // compiles.
        File classDir = Utils.isEmpty(classFilePath) ? Files.createTempDirectory("criteriamatcher").toFile() : new File(classFilePath);
        File classFile = new File(classDir, className + ".class");
        if (!classFile.exists())
        {
            compile(className, expression, classDir);
        }
        // The parent is this class's loader, so the generated class shares the same
        // CriteriaMatcher type and the cast succeeds.
        URLClassLoader loader = new URLClassLoader(new URL[]{classDir.toURI().toURL()}, getClass().getClassLoader());
        Class<?> matcherClass = loader.loadClass(className);
        // The (Object) cast passes the array as the single constructor argument rather than
        // spreading it as varargs.
        compiledMatcher = (CriteriaMatcher) matcherClass.getDeclaredConstructor(Criterion[].class).newInstance((Object) criterions.toArray(new Criterion[0]));
        LOGGER.log(Level.FINE, "Loaded matcher class {0} from {1} for criteria {2}", new Object[]{className, classDir, criteria});
    }

    public Criteria getCriteria()
    {
        return root;
    }

    @Override
    public Boolean match(DataContainer eventData) throws Exception
    {
        return compiledMatcher.match(eventData);
    }

    /**
     * Leaves become calls on the criterion at their index; connectors join both sides with && or ||, as the
     * method based matcher does. A connector other than AND and OR is false.
     */
    private String toExpression(Criteria criteria, List<Criterion> criterions)
    {
        if (!criteria.isConnector())
        {
            criterions.add(criteria.getCriterion());
            // Leaves are numbered left to right, depth first: A AND (B OR C) gives (m(d, c[0]) &&
            // (m(d, c[1]) || m(d, c[2]))).
            return "m(d, c[" + (criterions.size() - 1) + "])";
        }
        // Both sides are built before the connector is checked, so an unknown connector still uses
        // up its leaf indices and later numbering stays aligned.
        String left = toExpression(criteria.getLeftCriteria(), criterions);
        String right = toExpression(criteria.getRightCriteria(), criterions);
        // The generated && and || short-circuit, so the right side is not evaluated once the left
        // side decides.
        if (criteria.getConnector() == Criteria.Connector.AND)
            return "(" + left + " && " + right + ")";
        else if (criteria.getConnector() == Criteria.Connector.OR)
            return "(" + left + " || " + right + ")";
        return "false";
    }

    private void compile(String className, String expression, File classDir) throws Exception
    {
        String source = "import com.calvodex.criteriamatcher.api.CriteriaMatcher;\n"
                + "import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;\n"
                + "import com.calvodex.criteriamatcher.common.handler.OperationHandler;\n"
                + "import com.calvodex.criteriamatcher.core.data.Criterion;\n"
                + "public class " + className + " implements CriteriaMatcher {\n"
                + "    private final Criterion[] c;\n"
                + "    public " + className + "(Criterion[] c) { this.c = c; }\n"
                + "    private static boolean m(DataContainer d, Criterion x) {\n"
                + "        return OperationHandler.getInstance().getOperation(x.getComparison()).match(x.getValue(), d.getValue(x.getKey()));\n"
                + "    }\n"
                + "    public Boolean match(DataContainer d) { return " + expression + "; }\n"
                + "}\n";
        // Makes a configured directory that does not exist yet. Its result is not checked, so a
        // failure surfaces in the write below.
        classDir.mkdirs();
        File sourceFile = new File(classDir, className + ".java");
        // The source file stays beside the class file after compiling.
        Files.write(sourceFile.toPath(), source.getBytes(StandardCharsets.UTF_8));
        // Null on a runtime that ships without a compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
        {
            throw new IllegalStateException("No Java compiler available to compile " + className);
        }
        String classPath = System.getProperty("java.class.path");
        CodeSource ownSource = ClassBasedMatcher.class.getProtectionDomain().getCodeSource();
        if (ownSource != null && ownSource.getLocation() != null)
        {
            // Puts this class's location first so the generated source can resolve the
            // criteriamatcher types even when java.class.path lacks them.
            classPath = new File(ownSource.getLocation().toURI()).getPath() + File.pathSeparator + classPath;
        }
        // Null streams send compiler messages to System.out and System.err. A nonzero result means
        // compilation failed.
        int result = compiler.run(null, null, null, "-classpath", classPath, "-d", classDir.getPath(), sourceFile.getPath());
        if (result != 0)
        {
            throw new IllegalStateException("Compilation of " + sourceFile + " failed with code " + result);
        }
    }
}
