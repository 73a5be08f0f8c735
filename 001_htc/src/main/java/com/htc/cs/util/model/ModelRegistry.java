package com.htc.cs.util.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.htc.cs.util.model.attribute.UserPreferencesModel;
import com.htc.cs.util.model.exception.DuplicateModelException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps the application's models by name and creates them from the model
 * meta data declared in the application's manifest.
 */
public class ModelRegistry {

    /**
     * The name always given to the root descriptor parsed from the <models> element.
     */
    public static final String APP_MAIN = "app:main";

    public static final String APP_USER_PREFS = "app:user_prefs";

    public static final String APP_CONFIG = "app:config";

    /**
     * A Closure is a block of code that can be executed against 
     * the models contained in this registry.  Implement the {@link #call(Model)}
     * method to perform an operation on the registered models.   
     * 
     * <p>Example:</p>
     * <pre>
     *   mapModels(new Closure() {
     *       public void call(Model model) {
     *           // Do something with this model
     *       }
     *   });
     * </pre>
     */
    public interface Closure {
    	
    	/**
    	 * Do work here. 
    	 * @param model each model the closure is mapped over. 
    	 */
    	void call(Model model);
    }

	/**
	 * The Constant LOGGER.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(ModelRegistry.class);

    /**
     * The Constant MODELS_METADATA_NAME.
     */
    private static final String MODELS_METADATA_NAME = "com.htc.cs.models";

    /** The default class name to use when the modelMetaDat doesn't specify a class for the main model collection. */
    private static final String DEFAULT_MAIN_COLLECTION_CLASSNAME = BasicModelCollection.class.getName();

	/**
	 * The single and only instance of this class.
	 */
	private static ModelRegistry sInstance = null;

    /**
     * Descriptors cache.
     */
    private Map<String, ModelMetaDataDescriptor> descriptors = new HashMap<String, ModelMetaDataDescriptor>();

    /**
     * Model cache.
     */
    private Map<String, Model> models = new HashMap<String, Model>();

	/**
	 * Application context to lookup resources.
	 */
	private Context appContext;
	
	/**
	 * Names without a descriptor are ignored, and the caller then sees null. The lock is
	 * reentrant, so calling this from getModel() while holding it is allowed.
	 */
	private void createModelUsingMetaData(String modelName) {
		synchronized(this) {
			// Only names with a known descriptor can be created; they are
			// created without a parent collection.
			if (descriptors.containsKey(modelName)) {
				createModelUsingModelMetaData(null, descriptors.get(modelName));
			}
		}
	}

	    /**
     * Create a model and, if it is a model collection, its children using the
     * provided modelMetaData tree. 
     * 
     * <p>An already registered model with the descriptor's name is reused,
     * otherwise the model is instantiated from the descriptor's class name.
     * The model is then added to the given collection, if any, and each child
     * descriptor is handled the same way with this model as its collection.</p> 
     * 
     * @param modelCollection the collection to add the model to, or null.
     * @param modelMetaData XML descriptor for the model in question.
     */
    private void createModelUsingModelMetaData(ModelCollection modelCollection, ModelMetaDataDescriptor modelMetaData) {

        Model model = null; 
        
		// Check for an existing model by name, otherwise 
    	// build one using the meta data.  
        model = models.get(modelMetaData.getName());
        // A model already registered under this name is reused, so one added with registerModel()
        // takes precedence over its descriptor's class.
        if (model == null) {
        	LOGGER.debug("Create model: name={} classname={}", modelMetaData.getName(), modelMetaData.getClassName());
        	model = instantiateModel(modelMetaData.getClassName(), modelMetaData.getName());
        	if (model == null) {
        		return;
        	}
        }
        
        // Add the model to the parent collection, if there is one.
		if (modelCollection != null) {
			LOGGER.debug("Adding model {} to collection {}", model.getName(), modelCollection.getName());
			modelCollection.addModel(model);
		}
		
		// If this model is a collection, create its children and add them to it.
		if (modelMetaData.getChildren() != null) {

			for (ModelMetaDataDescriptor child : modelMetaData.getChildren()) {
				// Children are only created under a model that is a collection; for any other
				// model they are skipped.
				if (model instanceof ModelCollection) {
					createModelUsingModelMetaData((ModelCollection)model, child);
				}
			}
		}
    }

	/**
     * Create the Model collection tree using the provided modelMetaData tree. 
     * 
     * @param modelMetaData XML descriptor for the model in question.
     */
    private void createModelsUsingModelMetaData(ModelMetaDataDescriptor modelMetaData) {
    	if (modelMetaData != null) {
    		synchronized (this) {
    			// We are creating the model tree with no parent model, since 
    			// modelMetaData is the top-of-the-tree root.  
    			createModelUsingModelMetaData(null, modelMetaData);
    		}
    	}
    }
	
    /**
     * Returns the single instance of the ModelRegistry. 
     * 
     * @param context
     *            used to get resources.
     * @return the instance
     */
    public static ModelRegistry get(Context context) {
		// A null context is rejected even when the instance already exists. Later contexts are
		// otherwise ignored.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		// init() runs inside the class lock, so a concurrent caller waits until the model tree is
		// built rather than seeing a half-built registry.
		synchronized (ModelRegistry.class) {
			if (sInstance == null) {
				sInstance = new ModelRegistry(context);
				LOGGER.debug("Created new instance: {}", sInstance);
				sInstance.init();
			}
			return sInstance;
		}
    }
    
    /**
     * Private constructor.  
     * @param context the context whose application context is used when creating resources/models.
     */
    private ModelRegistry(Context context) {
    	// The application context is kept instead of the caller's, so the singleton never holds on
    	// to an Activity.
    	appContext = context.getApplicationContext();
    }
    
    /**
     * Ties together multiple methods in order to create the descriptor/model tree for this registry. 
     */
    private void init() {
    	createModelsUsingModelMetaData(loadModelMetaData());
    }
    
    /**
     * Instantiate a model.
     * 
     * @param className
     *            the class to instantiate.
     * @param modelName
     *            the name of the model
     * @return the new model.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Model instantiateModel(String className, String modelName) {
		
    	// Every failure below is logged and turned into a null return; nothing is thrown to the
    	// caller.
    	Class clazz = null;

		try {
			clazz = Class.forName(className);
			LOGGER.info("Found model class: {}", clazz.getName());
		} catch (ClassNotFoundException e) {
			LOGGER.error("Model class [{}] not found", className);
		} 

		if (clazz == null) {
			return null;
		}
		
		if (!Model.class.isAssignableFrom(clazz)) {
			LOGGER.error("Model class [{}] does not implement the [{}] interface.", clazz.getName(), Model.class.getName());
			return null;
		}

		Constructor constructor = null;
		
		try {
			// The model class must declare a (Context, String) constructor. A non-accessible one
			// is found here but fails at newInstance with IllegalAccessException.
			constructor = clazz.getDeclaredConstructor(new Class[]{ Context.class, String.class });
		} catch (NoSuchMethodException e) {
			LOGGER.error("Model class [{}] has no constructor whose signature matches (Context, String)", clazz);
		}
		
		if (constructor == null) {
			return null;
		}
		
		Object model = null;
		try {
			model = constructor.newInstance(new Object[]{ appContext, modelName });
		} catch (IllegalArgumentException e) {
			LOGGER.error("Invoking model constructor: illegal argument", e);
		} catch (IllegalAccessException e) {
			LOGGER.error("Invoking model constructor: illegal access", e);
		} catch (InstantiationException e) {
			LOGGER.error("Invoking model constructor: instantiation exception", e);
		} catch (InvocationTargetException e) {
			// The constructor itself threw; its cause is in the logged exception.
			LOGGER.error("The model constructor raised an exception", e);
		} 
		
		if (model == null) {
			return null;
		}
		
		return (Model) model;
    }
    
    /**
     * Loads model meta data.
     * 
     * @return a XML descriptor to describe the meta data.
     * */     
    private ModelMetaDataDescriptor loadModelMetaData() {
    
    	ModelMetaDataDescriptor modelMetaData = null; 
    	
    	LOGGER.info("Loading model meta data from resources...");
    	
        String packageName = "<unknown>";
        Bundle metaData = null;
        PackageInfo pi = null;

        try {
            packageName = appContext.getPackageName();
            pi = appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            metaData = pi.applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.error("Couldn't find my package name", e);
            metaData = null;
        }

        if (metaData == null) {
        	LOGGER.trace("No AndroidManifest meta-data available for: [{}]", packageName);
        }
        else {
            // Bundle.getInt returns 0 when the key is missing, and 0 is never a valid resource id,
            // so 0 means no model XML.
            int modelMetaDataId = metaData.getInt(MODELS_METADATA_NAME);

            if (modelMetaDataId == 0) {
            	LOGGER.trace("No model meta-data resource found: [{}]", packageName);
            } else {
                XmlResourceParser xml = appContext.getResources().getXml(modelMetaDataId);
    			if (xml == null) {
					LOGGER.error("Unable to load model meta data");
    			} else {

    				try {
						LOGGER.trace("Parser at: event={} name={}", xml.getEventType(), xml.getName());
						int type;
						// Skips the start of the document, comments and processing instructions up
						// to the first element. If none exists, require() below throws and null is
						// returned.
						while ((type = xml.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
		    				LOGGER.trace("Skipping: event={} name={}", type, xml.getName());
						}
						LOGGER.trace("Parser at: event={} name={}", xml.getEventType(), xml.getName());
						xml.require(XmlPullParser.START_TAG, null, "models");
						// Parse the <models> element into the main model collection descriptor
						modelMetaData = parseMainModel(xml);
						// Registered under the root's fixed name, since the <models> element's own
						// name attribute is never read.
						descriptors.put(modelMetaData.getName(), modelMetaData);
						return modelMetaData;
					} catch (XmlPullParserException e) {
						LOGGER.error("Parser error", e);
					} catch (IOException e) {
						LOGGER.error("IO error", e);
					} finally {
						xml.close();
					}
    			}
            }
        }
        
        // Null on every failure path. Descriptors registered before a parse error stay in the map.
        return modelMetaData;
    }

	private ModelMetaDataDescriptor parseMainModel(XmlPullParser parser) throws IOException, XmlPullParserException {

		ModelMetaDataDescriptor collection = null;
		
		// Go get the default model collection class name if one wasn't specified.  Otherwise, 
		// assume the model class element attribute contains the classname to instantiate. 

		AttributeSet attrs = Xml.asAttributeSet(parser);
		// The class attribute is optional for the root; without it a BasicModelCollection is used.
		String className = attrs.getAttributeValue(null, "class");

		if (className == null) {
			className = DEFAULT_MAIN_COLLECTION_CLASSNAME;
		}

		// Create the root collection object by name and classname

		collection = new ModelMetaDataDescriptor(APP_MAIN, className);

		// Create children based on having found the starting collection element
		
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();

			if ("model-collection".equals(name)) {
				collection.addChild(parseModelCollection(parser));
			} else if ("model".equals(name)) {
				collection.addChild(parseModel(parser));
			} else {
				// Any unexpected element aborts the whole parse, not just this entry.
				throw new XmlPullParserException("Expecting a model or model-collection tag but got " + name);
			}
		}
		
		// Close tag, and we're done
		
		parser.require(XmlPullParser.END_TAG, null, "models");
		
		// Log it

		LOGGER.info("Main model collection definition: name={} classname={}", APP_MAIN, className);

		// Add children to descriptors (name to descriptor mapping)
		
        for (ModelMetaDataDescriptor child : collection.getChildren()) {
        	// Only direct children are registered here; nested ones are registered by
        	// parseModelCollection() during recursion. With a duplicate name, the later put
        	// replaces the earlier descriptor.
        	descriptors.put(child.getName(), child);
        }
		
		return collection;
	}

	private ModelMetaDataDescriptor parseModel(XmlPullParser parser) throws IOException, XmlPullParserException {

		ModelMetaDataDescriptor modelMetaData = null;
		
		AttributeSet attrs = Xml.asAttributeSet(parser);
		// Missing attributes leave name or className null; nothing here checks for that.
		String name = attrs.getAttributeValue(null, "name");
		String className = attrs.getAttributeValue(null, "class");

		// A <model> must be an empty element. Any child element or text makes require() throw.
		parser.nextTag();
		
		parser.require(XmlPullParser.END_TAG, null, "model");
		
		LOGGER.info("Found model definition: name={} classname={}", name, className);

		// Return the meta data 
		
		modelMetaData = new ModelMetaDataDescriptor(name, className);
		return modelMetaData;
	}
    
	private ModelMetaDataDescriptor parseModelCollection(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		ModelMetaDataDescriptor collection = null;
		
		AttributeSet attrs = Xml.asAttributeSet(parser);
		String name = attrs.getAttributeValue(null, "name");
		String className = attrs.getAttributeValue(null, "class");
		
		collection = new ModelMetaDataDescriptor(name, className);
				
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String elementName = parser.getName();
			if ("model-collection".equals(elementName)) {
				collection.addChild(parseModelCollection(parser));
			} else if ("model".equals(elementName)) {
				collection.addChild(parseModel(parser));
			} else {
				throw new XmlPullParserException("Expecting a model or model-collection tag but got " + elementName);
			}
		}
		
		parser.require(XmlPullParser.END_TAG, null, "model-collection");
		
		LOGGER.info("Found model collection definition: name={} classname={}", name, className);

		// Go through the children and add them to descriptors but do not instantiate the models 
		
        for (ModelMetaDataDescriptor child : collection.getChildren()) {
        	// Descriptors are registered by name only; models are created later, on demand through
        	// getModel().
        	descriptors.put(child.getName(), child);
        }

        return collection;
	}

    /**
     * Gets the app config model.
     * 
     * @return the app config model.
     */
    public Model getAppConfigModel() {
    	return getAppConfigModel(Model.class);
    }

    /**
     * Gets the app config model.
     * 
     * @param <T> the generic type
     * @param cls the cls
     * @return the app config model.
     */
    public <T extends Model> T getAppConfigModel(Class<T> cls) {
    	return getModel(APP_CONFIG, cls);
    }

    /**
     * Gets the app model.
     * 
     * @return the app model.
     */
    public Model getAppModel() {
    	return getAppModel(Model.class);
    }

    /**
     * Gets the app model.
     * 
     * @param <T> the generic type
     * @param cls the cls
     * @return the app model.
     */
    public <T extends Model> T getAppModel(Class<T> cls) {
    	return getModel(APP_MAIN, cls);
    }

    /**
     * Gets the app user preferences model.
     * 
     * @return the app user preferences model.
     */
    public UserPreferencesModel getAppUserPreferencesModel() {
    	return getAppUserPreferencesModel(UserPreferencesModel.class);
    }
    
    /**
     * Gets the app user preferences model.
     * 
     * @param <T> the generic type
     * @param cls the cls
     * @return the app user preferences model.
     */
    public <T extends UserPreferencesModel> T getAppUserPreferencesModel(Class<T> cls) {
    	return getModel(APP_USER_PREFS, cls);
    }

    /**
     * Get a model.
     * 
     * @param modelName
     *            the name of the model to get.
     * @return the model.
     */
    public Model getModel(String modelName) {
    	
        if (TextUtils.isEmpty(modelName)) {
            throw new IllegalArgumentException("Model name is empty");
        }

        synchronized (this) {
        	
	        // Models are created lazily the first time a name with a descriptor is requested.
	        if (!models.containsKey(modelName)) {
	        	createModelUsingMetaData(modelName);
	        }

	        // Null for names that are neither registered nor creatable.
	        return models.get(modelName);
            
        }
    }
    
    /**
     * Gets the model.
     *
     * @param <T> the generic type
     * @param modelName the model name
     * @param clazz the clazz
     * @return the model
     */
    @SuppressWarnings("unchecked")
	public <T extends Model> T getModel(String modelName, Class<? extends Model> clazz) {
		Model model = getModel(modelName);
		if (model == null) {
			// Unknown names throw here, unlike getModel(String), which returns null.
			throw new IllegalArgumentException(String.format("Unknown model name: %s", modelName));
		}
		if (!clazz.isAssignableFrom(model.getClass())) {
			throw new IllegalStateException(String.format("Model class [%s] is not of type [%s]", model.getClass().getName(), clazz.getName()));
		}
		// Unchecked: only clazz is verified, so a T that differs from clazz fails later at the
		// caller's assignment.
		return (T) model;
	}

    /**
     * Gets an unmodifiable view of the currently registered model names. 
     * 
     * @return the model names as a set of strings
     */
    public synchronized Set<String> getModelNames() {
        // A live view, not a copy: later registrations and removals show through it.
        return Collections.unmodifiableSet(models.keySet());
    }

    /**
     * Gets an unmodifiable snapshot Set of currently registered models.  
     * 
     * @return the models as a set of the parameterized type
     */
    public synchronized Set<Model> getModels() {
		// Copied under the lock, so the result is not affected by later changes.
		return Collections.unmodifiableSet(new HashSet<Model>(models.values()));
    }
    
    /**
     * Execute a closure on every model registered in this registry.
     * @param closure the closure to execute.
     */
    public synchronized void mapModels(Closure closure) {
        // The lock is held for every call. A closure that registers or unregisters on this
        // registry changes the map during iteration.
        for (Model model : models.values()) {
            closure.call(model);
        }
    }
    
    /**
     * Register a model.
     * 
     * @param model
     *            the model to be registered. Must have a name associated with it.
     * @return a previous model with the same name.
     */
    public Model registerModel(Model model) {
        if (model == null) {
            throw new IllegalArgumentException("Model is NULL");
        }
        synchronized (this) {
            String name = model.getName();
            if (TextUtils.isEmpty(name)) {
                throw new IllegalStateException("Model name is empty");
            }
            if (models.containsKey(name)) {
                throw new DuplicateModelException(name);
            }
            // A duplicate name throws above, so put() replaces nothing and returns null.
            return models.put(name, model);
        }
    }
    
    /**
     * Unregister a model. 
     * 
     * @param model the model to unregister.
     * @return the model that was removed or null.
     */
    public Model unregisterModel(Model model) {
        // A null model throws NullPointerException here, not IllegalArgumentException.
        return unregisterModel(model.getName());
    }
    
    /**
     * Unregister a model.
     * 
     * @param modelName
     *            the name of the model to unregister.
     * @return the model that was removed or null.
     */
    public Model unregisterModel(String modelName) {
        if (TextUtils.isEmpty(modelName)) {
            throw new IllegalArgumentException("Model name is empty");
        }
        synchronized (this) {
            // Only the model is removed; its descriptor stays in descriptors.
            return models.remove(modelName);
        }
    }

    /**
     * Container for a model XML tag.
     */
    static class ModelMetaDataDescriptor {
        
        private String name;
        private String className;
        private List<ModelMetaDataDescriptor> children;
        
        ModelMetaDataDescriptor(String name, String className) {
            this.name = name;
            this.className = className;
            // Children is never null; leaf descriptors just have an empty list.
            this.children = new ArrayList<ModelMetaDataDescriptor>(); 
        }

        public void addChild(ModelMetaDataDescriptor child) {
            this.children.add(child);
        }
        
        public List<ModelMetaDataDescriptor> getChildren() {
            // The list is returned directly, so callers can modify the tree.
            return this.children;
        }
        
        public String getClassName() {
            return this.className;
        }
        
        public String getName() {
            return this.name;
        }
    }
}
