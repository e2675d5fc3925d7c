package unnamed;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.anakia.OutputWrapper;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;

/**
 * Representa um template do Velocity. Através do <i>engine</i> do Velocity a
 * variável <code>template</code> é populada com um template ou é deixada a
 * <code>null</code> caso não exista template, sendo nesse caso populada a
 * variável <code>templateName</code>, cujo conteúdo é avaliado directamente
 * pelo Velocity.
 */
public class VelocityTemplate {
    /**
     * Shared by every instance. It is null until initVelocityEngine succeeds and null again after
     * shutdownEngine, and the constructors refuse to run while it is null.
     */
    private static VelocityEngine engine;

    private static LogSystem logSystem = new LogSystem();
    /**
     * This and the cache flag only take effect if set before initVelocityEngine, which copies
     * them into the engine; their setters throw once the engine exists.
     */
    private static String velocimacroLibrary = "";
    /**
     * The value -1 leaves the engine's parser pool size at its default; any other value is passed
     * to the engine as given.
     */
    private static int parserPoolSize = -1;

    private static UtilityFunctions utilFunctions = new UtilityFunctions();
    private static OutputWrapper xmlOutput = new OutputWrapper();

    private Template template;
    private String templateName;

    public VelocityContext context;
    /**
     * Read each time initContext runs, so a change affects only contexts created afterwards.
     */
    private static boolean eventHandlersEnabled = true;
    private static boolean resourceCacheDisabled = false;

    public VelocityTemplate(String fileName) throws Exception {
        this(fileName, true);
    }

    /**
     * Construtor.
     *
     * @param fileName
     *            O nome / caminho do ficheiro de template.
     * @throws Exception
     *             Em caso de erro.
     */
    public VelocityTemplate(String fileName, boolean isLazy)
            throws Exception {
        if (engine == null) {
            throw new RuntimeException("Engine not initialized. Call initVelocityEngine first!");
        }

        // When lazy, the file is loaded and parsed now. Otherwise fileName is kept as raw template
        // text and evaluated on every render.
        if (isLazy) {
            // Obtém o caminho onde está situado o ficheiro de template
            String loaderPath = (String) engine.getProperty("file.resource.loader.path");

            // The loader path is prefixed only when the name is not found as given and the path is
            // neither null nor "."; e.g. path "tpl" and "a.vm" gives "tpl/a.vm".
            if (!engine.templateExists(fileName) && loaderPath != null && !loaderPath.equals(".")) {
                fileName = loaderPath + "/" + fileName;
            }

            template = engine.getTemplate(fileName);
        }
        else {
            templateName = fileName;
        }

        // Cria um contexto vazio
        initContext();
    }

    /**
     * Adiciona o objecto <code>value</code> ao contexto sob a chave
     * <code>id</code>.
     *
     * <p>
     * Não faz nada no caso de <code>value</code> ser null.
     * </p>
     *
     * @param id
     *            O identificador do objecto no contexto.
     * @param value
     *            O valor a colocar no contexto.
     */
    public final void addToContext(String id, Object value) {
        // A null value is dropped, so an existing entry under the same key keeps its previous
        // value.
        if (value != null) {
            context.put(id, value);
        }
    }

    /**
     * Remove do contexto o objecto associado à chave <code>id</code>.
     *
     * @param id
     *            O identificador do objecto a remover.
     */
    public final void removeFromContext(String id) {
        context.remove(id);
    }

    /**
     * Associa o contexto do Velocity a uma sessão.
     *
     * @param session
     *            a sessão com a qual o contexto será associado.
     */
    public final void saveContext(Session session) {
        // Every instance uses the one "velocityContext" attribute name, so a session holds at most
        // one saved context.
        session.setAttribute("velocityContext", context);
    }

    /**
     * Recupera um contexto Velocity guardado em uma sessão.
     *
     * @param session
     *            a sessão da qual o contexto será recuperado.
     */
    public final void restoreContext(Session session) {
        VelocityContext content = (VelocityContext) session.getAttribute("velocityContext");
        // Without a saved context the current one is kept rather than replaced by null.
        if (content != null) {
            context = content;
        }
    }

    /**
     * Remove um contexto Velocity guardado em uma sessão.
     *
     * @param session
     *            a sessão da qual o contexto será removido.
     */
    public static void clearSavedContext(Session session) {
        session.removeAttribute("velocityContext");
    }

    /**
     * Processa o template e retorna o resultado.
     * <p>
     *
     * Se não existir template nem texto a avaliar retorna uma string vazia.
     *
     * @return O resultado do processamento do template.
     * @throws Exception
     */
    public final String render() throws Exception {
        StringWriter writer = new StringWriter();
        render(writer);
        return writer.getBuffer().toString();
    }

    /**
     * Processa o template e escreve o resultado no <code>writer</code> passado.
     * <p>
     * Se não existir template nem texto a avaliar não escreve nada.
     * </p>
     *
     * @param writer
     *            O writer onde será escrito o resultado.
     * @throws Exception
     */
    public final void render(Writer writer) throws Exception {
        // A loaded template takes precedence, and templateName is evaluated only when none was
        // loaded. "VELOCITY" is the log tag for errors in the evaluated text.
        if (template != null) {
            template.merge(context, writer);
        }
        else if (templateName != null) {
            engine.evaluate(context, writer, "VELOCITY", templateName);
        }
    }

    /**
     * Inicializa o contexto para um novo contexto Velocity vazio.
     */
    public final void initContext() {
        // Each call replaces the whole context, discarding anything added or restored before.
        context = createContext();
        context.put("util", utilFunctions);
        context.put("xmlout", xmlOutput);
        // Gives templates a literal double quote character.
        context.put("Q", "\"");

        if (eventHandlersEnabled) {
            EventCartridge eventCartridge = new EventCartridge();
            eventCartridge.addEventHandler(new VelocityEventHandler());
            eventCartridge.attachToContext(context);
        }
    }

    /**
     * Instancia um novo contexto do Velocity.
     * <p>
     * Se no futuro houver a necessidade de alterar o contexto Velocity
     * utilizado, apenas necessita ser alterado este método.
     *
     * @return O novo contexto Velocity.
     */
    public static VelocityContext createContext() {
        return new VelocityContext();
    }

    /**
     * Activa ou desactiva o log do Velocity.
     *
     * @param enable
     *            O estado a aplicar ao sistema de log.
     */
    public static void setLogSystemEnabled(boolean enable) {
        logSystem.setEnabled(enable);
    }

    /**
     * Método que desabilita o sistema de cache de recursos do Velocity.
     *
     * @param disable
     *            Se <code>true</code> desactiva a cache.
     */
    public static void setResourceCacheDisabled(boolean disable) {
        // Must run before initVelocityEngine, because the cache setting is read only there.
        if (engine != null) {
            throw new RuntimeException("Engine has already been initialized. "
                    + "Call this method before initVelocityEngine()");
        }
        resourceCacheDisabled = disable;
    }

    /**
     * Método que habilita o sistema de eventos do VelocityEngine, tais como,
     * event_cartridge e escape_handler.
     *
     * @param enable
     *            Se <b>true</b> habilita os eventHandlers.
     */
    public static void setEventHandlersEnabled(boolean enable) {
        // Has no engine check, because the flag is read per context in initContext and not by the
        // engine.
        eventHandlersEnabled = enable;
    }

    /**
     * Modifica a biblioteca de velocimacros utilizada.
     *
     * @param vm
     *            A nova lista de velocimacros.
     */
    public static void setVelocimacroLibrary(String vm) {
        if (engine != null) // Engine já foi inicializado
            throw new RuntimeException(
                    "Este método deve ser invocado ANTES do initVelocityEngine!");
        velocimacroLibrary = vm;
    }

    public static void disableLogSystem(boolean toSet) {
        if (!toSet) {
            // Passing false drops the log system, so initVelocityEngine skips registering it.
            // Passing true changes nothing.
            logSystem = null;
        }
    }

    /**
     * Has no engine check, but the value is used only if set before initVelocityEngine.
     */
    public static void setParserPoolSize(int size) {
        parserPoolSize = size;
    }

    /**
     * Inicia e configura o motor do Velocity.
     * <p>
     * Pode ser invocado <b>APENAS</b> uma vez, salvo se falhar. Caso contrário lança uma
     * <code>RuntimeException</code>.
     * <p>
     *
     * @param templateDirectory
     *            O path para o directório de templates
     * @param resourceLoader
     *            O resource loader a ser utilizado
     * @throws Exception
     *             Em caso de erro.
     */
    public static synchronized void initVelocityEngine(File templateDirectory,
            String resourceLoader)
            throws Exception {
        // Synchronized with shutdownEngine so that only one engine is created at a time.
        if (engine != null) {
            throw new RuntimeException("Engine has already been initialized!");
        }

        engine = new VelocityEngineImpl();
        engine.setProperty("resource.loader", resourceLoader);

        engine.setProperty("file.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.FileResourceLoader");

        if (templateDirectory != null) {
            String normalizedPath = PathUtil.normalizePath(templateDirectory.getPath());
            // Indica à Engine onde se encontram os templates .vm
            engine.setProperty("file.resource.loader.path", normalizedPath);
        }

        engine.setProperty("classpath.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine.setProperty("war.resource.loader.class",
                "pt.opensoft.text.WarVelocityResourceLoader");

        // Configurações da opção resource_cache
        if (resourceCacheDisabled) {
            engine.setProperty("file.resource.loader.cache", "false");
        }
        else {
            engine.setProperty("file.resource.loader.cache", "true");
            // With caching on, an interval of 0 means loaded templates are not checked for
            // changes.
            engine.setProperty("file.resource.loader.modificationCheckInterval", "0");
        }

        engine.setProperty("runtime.log.invalid.references", "true");

        engine.setProperty("velocimacro.library", velocimacroLibrary);

        // Macros inline ficam visíveis apenas no template que as define
        engine.setProperty("velocimacro.permissions.allow.inline.local.scope", "true");

        // Engine logging goes to a null log system during init; logSystem is attached only
        // afterwards.
        engine.setProperty("runtime.log.logsystem.class",
                "org.apache.velocity.runtime.log.NullLogSystem");

        if (parserPoolSize != -1) {
            engine.setProperty("parser.pool.size", String.valueOf(parserPoolSize));
        }

        // Text written through "xmlout" in templates is encoded as ISO-8859-1.
        xmlOutput.setEncoding("ISO-8859-1");

        // Tudo preparado; inicializa a Engine!
        try {
            engine.init();
        } catch (Exception e) {
            // A failed init leaves no engine, so the settings can be corrected and init called again.
            engine = null;
            throw e;
        }

        if (logSystem != null) {
            // Feito apos a chamada ao engine.init()
            engine.setProperty("runtime.log.logsystem",
                    logSystem);
        }
    }

    /**
     * Método que destroi a engine deste objeto. A engine só pode ser
     * inicializada através da chamada ao método initVelocityEngine que é um
     * método synchronized, tal como este.
     */
    public static synchronized void shutdownEngine() {
        // Until initVelocityEngine runs again, no new instance can be created. The static
        // settings made before it still apply.
        engine = null;
    }
}
