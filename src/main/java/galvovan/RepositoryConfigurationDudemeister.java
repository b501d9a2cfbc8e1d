/*
 * Holds the active repository configuration as a lock-guarded singleton and answers editor
 * questions from it: which model, object and relation types are allowed, recommended relations,
 * swimlane defaults, fonts, grid and paper layouts. A registered ConfigurationHandler drives the
 * lifecycle. On setup, updatedConfiguration loads a configuration from a demo resource, the
 * factory default or the workspace XML. It then disposes any current instance, waits on its latch
 * and builds a new one. Construction turns configured paper layouts into PaperLayout objects and
 * pushes grid settings to Grid. When the extension framework is started, it also registers a
 * RepositoryConfiguration service whose boolean getters become its properties. Configuration files
 * use lower-case strings while the helper uses upper-case type IDs, so paired switch tables
 * translate between them in both directions.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.ServiceRegistration;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.CustomPaperSize;
import se.pelrabex.config.repository.IMargin;
import se.pelrabex.config.repository.IPaperLayout;
import se.pelrabex.config.repository.IPaperSize;
import se.pelrabex.config.repository.IRecommendation;
import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.ISwimlaneRelation;
import se.pelrabex.config.repository.ISwimlaneSetting;
import se.pelrabex.config.repository.PredefinedPaperSize;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.repository.RepositoryConfigurationWriter;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.features.Features;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.measurement.impl.DefaultPaperLayout;
import se.pelrabex.mt.measurement.impl.DefaultPaperMargins;
import se.pelrabex.mt.measurement.impl.DefaultPaperSize;
import se.pelrabex.mt.ui.UIOptionPane;

/**
 * Instances come only from the private constructor, through init or updatedConfiguration; callers
 * reach the current one with instance(), which returns null before setup or after
 * removeConfiguration.
 */
public class RepositoryConfigurationDudemeister {

	private static final Logger LOG = java.util.logging.Logger.getLogger(RepositoryConfigurationDudemeister.class.getName());
	
	/**
	 * Read and replaced only while holding lock, so replacement, disposal and instance() never
	 * interleave.
	 */
	private static RepositoryConfigurationDudemeister instance;
	private static final Object lock = new Object();
	/**
	 * Volatile because dispose reads it on the caller's thread while its background task may clear
	 * it.
	 */
	private volatile ServiceRegistration<RepositoryConfiguration> serviceReg;
	private IRepositoryConfiguration configuration;
	private ExtensionsHelper helper;
	/**
	 * Counted down once by the dispose task after unregistering; replacement and removal await it
	 * so the old service is gone before a new one is registered or the instance is dropped.
	 */
	private final CountDownLatch disposed = new CountDownLatch(1);
	
	/**
	 * Stays null when paper layouts are disabled, the framework is not started or no layout is
	 * marked default; with several defaults the last one wins.
	 */
	PaperLayout defaultPaperLayout = null;
	/**
	 * Keyed by layout name in configuration order; a repeated name replaces the earlier layout but
	 * keeps its first position in iteration.
	 */
	Map<String, PaperLayout> paperLayouts = new LinkedHashMap<String, PaperLayout>();

	/**
	 * Publishes a new instance under the lock without disposing or waiting on any current one.
	 */
	public static void init(IRepositoryConfiguration config, ExtensionsHelper helper) {
		synchronized (lock) {
			instance = new RepositoryConfigurationDudemeister(config, helper);			
		}
	}

	/**
	 * Registers a ConfigurationHandler with no service properties; its two callbacks drive the
	 * lifecycle, setting up through updatedConfiguration and tearing down by disposing the current
	 * instance.
	 */
	public static void init(MTStore store) {
		ExtensionFramework.getContext().registerService(ConfigurationHandler.class, new ConfigurationHandler() {			
			@Override
			public void setupConfiguration(MTWorkspace workspace) {
				updatedConfiguration(workspace);
			}

			@Override
			public void removeConfiguration() {
				// removeConfiguration blocks on the disposal latch while holding lock, so on the
				// event dispatch thread the UI would stall until the background unregister
				// completes.
				if (EventQueue.isDispatchThread()) {
					LOG.warning("Calling ConfigurationHandler.removeConfiguration() on EDT. Do not do this!");
				}
				synchronized (lock) {
					if (instance != null) {
						instance.dispose();
						try {
							// Waiting inside the lock keeps instance() callers blocked until the
							// old service is unregistered.
							instance.disposed.await();
						} catch (InterruptedException ex) {
							LOG.warning("Interrupted while waiting for RepositoryConfigurationDudemeister to dispose");
						}
						// Cleared even when the wait was interrupted, so later instance() calls
						// return null.
						instance = null;
					}
				}
			}
		}, null);
	}

	private RepositoryConfigurationDudemeister(IRepositoryConfiguration config, ExtensionsHelper helper) {
		configuration = config;
		this.helper = helper;
		// Layouts are built only when the configuration enables them and the framework is running,
		// because the paper size service comes from the framework.
		if (configuration.isPaperLayoutEnabled() && ExtensionFramework.isStarted()) {
			List<IPaperLayout> paperLayoutConfig = configuration.getPaperLayouts();
			// An empty result from the wait throws a RuntimeException, so construction fails when
			// no size service is found.
			PaperSizeService service = ExtensionFramework.waitForServices(PaperSizeService.class, null, null, 30000L).orElseThrow(() -> new RuntimeException("Cannot find PaperSizeService"));
			Map<String, PaperSize> paperSizeMap = new HashMap<>();
			// Indexes the service's sizes by name so predefined sizes in the configuration can be
			// matched by id; a later size with the same name replaces an earlier one.
			for (PaperSize ps : service.getSizes()) {
				paperSizeMap.put(ps.getName(), ps);
			}
			Map<String, Unit> unitMap = new HashMap<>();
			// Units are matched by getName; an unknown unit string gives a null unit, which then
			// goes into every Length and custom size of that layout.
			for (Unit unit : Unit.values()) {
				unitMap.put(unit.getName(), unit);
			}
			for (IPaperLayout iPaperLayout : paperLayoutConfig) {
				String name = iPaperLayout.getName();
				boolean isDefault = iPaperLayout.isDefault();
				Unit unit = unitMap.get(iPaperLayout.getUnit());
				IMargin margin = iPaperLayout.getMargin();
				DefaultPaperMargins margins = new DefaultPaperMargins(new Length(margin.getLeft(), unit), new Length(margin.getRight(), unit), new Length(margin.getTop(), unit), new Length(margin.getBottom(), unit));
				IPaperSize paperSizeConfig = iPaperLayout.getPaperSize();
				PaperSize paperSize = null;
				PaperOrientation paperOrientation = null;
				if (paperSizeConfig instanceof PredefinedPaperSize) {
					PredefinedPaperSize predefinedPaperSize = (PredefinedPaperSize) paperSizeConfig;
					PaperSize ps = paperSizeMap.get(predefinedPaperSize.getId());
					PaperOrientation orientation = null;
					// Orientation strings must match exactly; any other value leaves the
					// orientation null, just as an id missing from paperSizeMap leaves the size
					// null.
					if (predefinedPaperSize.getOrientation().equals("Landscape")) {
						orientation = PaperOrientation.LANDSCAPE;
					} else if (predefinedPaperSize.getOrientation().equals("Portrait")) {
						orientation = PaperOrientation.PORTRAIT;
					}
					paperSize = ps;
					paperOrientation = orientation;
				} else if (paperSizeConfig instanceof CustomPaperSize) {
					CustomPaperSize customPaperSize = (CustomPaperSize) paperSizeConfig;
					float w = customPaperSize.getWidth();
					// Custom sizes are named Custom, measured in the layout's unit, and always
					// treated as portrait.
					float h = customPaperSize.getHeigth();
					paperSize = new DefaultPaperSize("Custom", w, h, unit);
					paperOrientation = PaperOrientation.PORTRAIT;
				}
				// If the size config is neither predefined nor custom, both size and orientation
				// are null here.
				PaperLayout paperLayout = new DefaultPaperLayout(paperSize, paperOrientation, (PaperMargins) margins);
				paperLayouts.put(name, paperLayout);
				// Each default layout also becomes the service's current layout, so with several
				// defaults the service ends on the last.
				if (isDefault) {
					defaultPaperLayout = paperLayout;
					service.setCurrentLayout(defaultPaperLayout);
				}
			}
		}
		// Grid settings are applied whether or not the framework is started.
		Grid.instance().setSize(configuration.getGridSize());
		Grid.instance().setForced(configuration.isGridForced());
		if (ExtensionFramework.isStarted()) {
			RepositoryConfigurationService serviceObject = new RepositoryConfigurationService(config, helper);
			Class serviceClass = RepositoryConfiguration.class;
			// For example, a public no-argument getter named isLayers returning true would add the
			// property isLayers mapped to true.
			Hashtable<String, Object> props = new Hashtable<>();
			// Every public no-argument boolean getter becomes a service property
			Stream.of(serviceClass.getMethods()).filter((method) -> method.getReturnType().equals(boolean.class))
					.filter((method) -> method.getParameterCount() == 0 && Modifier.isPublic(method.getModifiers()))
					.collect(
							Collectors.<Method, String, Boolean>toMap(
									Method::getName,
									(method) -> {
										try {
											return (Boolean) method.invoke(serviceObject);
										} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
											// Reflection failures are rethrown unchecked, so the
											// service is never registered with a partial property
											// set.
											throw new RuntimeException(ex);
										}
									}
							)
					).forEach((property, value) -> {
						props.put(property, value);
					});
			// Stored so dispose can unregister it; stays null when the framework is not started.
			serviceReg = ExtensionFramework.getContext().registerService(serviceClass, serviceObject, props);
		}
	}

	public void dispose() {
		// Captured before the task runs, so the task unregisters this registration even if the
		// field changes meanwhile.
		ServiceRegistration capturedServiceReg = serviceReg;
		// Unregistering runs on a new single-thread executor, so dispose returns at once and
		// waiters rely on the latch to learn when it finished.
		Executors.newSingleThreadExecutor().submit(new Runnable() {
			@Override
			public void run() {
				if (capturedServiceReg != null) {
					capturedServiceReg.unregister();
					// The field is cleared only if it still holds the registration just removed.
					if (serviceReg == capturedServiceReg) {
						serviceReg = null;
					}
				}
				// Counted down even without a registration, so awaiting callers are released for
				// an instance that registered nothing.
				disposed.countDown();
			}
		});
		// The helper is disposed on the calling thread, possibly before the background unregister
		// has run.
		if (helper instanceof ExtensionsHelperImpl) {
			((ExtensionsHelperImpl) helper).dispose();
		}
	}

	public boolean isReferenceID() {
		return configuration.isReferenceID();
	}

	public boolean isForceModelReferenceID() {
		return configuration.isForceModelReferenceID();
	}

	public boolean isForceSymbolReferenceID() {
		return configuration.isForceSymbolReferenceID();
	}

	public boolean isRevisions() {
		return configuration.isRevisions();
	}

	public boolean isCenterCenterRelations() {
		return configuration.isCenterRelations();
	}

	public boolean isLanguage() {
		return configuration.isLanguage();
	}

	public int getGridSize() {
		return configuration.getGridSize();
	}

	public boolean isGridForced() {
		return configuration.isGridForced();
	}

	public boolean isLayers() {
		return configuration.isLayers();
	}

	public boolean isLists() {
		return configuration.isLists();
	}

	public boolean isCopyBreakdownAttributes() {
		return configuration.isCopyBreakdownattributes();
	}

	public boolean isBreakdownSymbols() {
		return configuration.isBreakdownSymbols();
	}

	public boolean isQuickdraw() {
		return configuration.isQuickdrawOn();
	}

	/**
	 * Rebuilds and sorts the full allowed list on every call, then tests membership with contains.
	 */
	public boolean isAllowedModelType(ModelType modelType) {
		return getAllowedModels().contains(modelType);
	}
	
	/**
	 * Returns the field itself, so changes made by callers affect this instance's layouts.
	 */
	public Map<String, PaperLayout> getPaperLayouts() {
		return paperLayouts;
	}
	
	public PaperLayout getDefaultPaperLayout() {
		return defaultPaperLayout;
	}
	
	public boolean isPaperLayout(){
		return configuration.isPaperLayoutEnabled();
	}

	/**
	 * A model type is allowed when lookupModelString gives it no configuration string or when the
	 * configuration lists that string; e.g. PROCESS_MODEL maps to processmodel and is kept only if
	 * processmodel is available, while an ID outside the switch is always kept. The result is
	 * sorted by name.
	 */
	public List<ModelType> getAllowedModels() {
		Set<String> okInConfig = new HashSet<>();
		for (String s : configuration.getAvailableModelTypes()) {
			okInConfig.add(s);
		}
		List<ModelType> ret = new ArrayList<>();
		for (ModelType modelType : helper.getModelTypes()) {
			String configID = lookupModelString(modelType);
			if (configID != null && !okInConfig.contains(configID)) {
				continue;
			}
			// Types without a config id, or listed in the configuration, are allowed
			ret.add(modelType);
		}
		Collections.sort(ret, new Comparator<ModelType>() {
			@Override
			public int compare(ModelType left, ModelType right) {
				return left.getName().compareTo(right.getName());
			}	
		});
		return ret;
	}

	/**
	 * Uses the per-model object list when the model type has a configuration string, else the
	 * general list; object types without a configuration string are always kept, and the result is
	 * sorted by name.
	 */
	public List<SymbolType> getAllowedObjectTypesFor(ModelType type) {
		String s = lookupModelString(type);
		Set<String> okInConfig = null;
		if (s == null) {
			okInConfig = configuration.getAvailableObjectTypes();
		} else {
			okInConfig = configuration.getAvailableObjectTypes(s);
		}
		List<SymbolType> ret = new ArrayList<>();
		for (SymbolType symbolType : helper.getSymbolTypes()) {
			String configID = lookupObjectString(symbolType);
			if (configID != null && !okInConfig.contains(configID)) {
				continue;
			}
			ret.add(symbolType);
		}
		Collections.sort(ret, new Comparator<SymbolType>() {
			@Override
			public int compare(SymbolType left, SymbolType right) {
				return left.getName().compareTo(right.getName());
			}	
		});
		return ret;
	}

	public boolean canEditLabelFonts() {
		return configuration.isLabelFontEditingOn();
	}

	public boolean canEditDescriptionFonts() {
		return configuration.isDescriptionFontEditingOn();
	}

	public boolean canEditDocumentFonts() {
		return configuration.isDocumentFontEditingOn();
	}

	/**
	 * Builds a plain-style font from the configured label font name and size; unboxing throws
	 * NullPointerException if the size is null.
	 */
	public Font getDefaultFont() {
		String s = configuration.getLabelDefaultFont();
		Integer size = configuration.getDefaultFontSize();
		return new Font(s, Font.PLAIN, size);
	}

	/**
	 * Both names are upper-cased and resolved through the helper; if either is unknown, or the
	 * pair has no default relation, the result is empty. Allowed relations are ordered by their
	 * position in helper.getEdgeTypes() and the default goes first; e.g. allowed handles and flow,
	 * with FLOW before HANDLES in the helper, and default controls gives CONTROLS, FLOW, HANDLES.
	 */
	public List<EdgeType> getRecommendedRelationsBetween(String firstObject, String secondObject) {
		String object1 = lookupObjectString(firstObject, false);
		String object2 = lookupObjectString(secondObject, false);
		if (object1 == null || object2 == null) {
			return new ArrayList<>();
		}
		IRecommendation recommendation = configuration.getRecommendations().getRecommendation(object1, object2);
		List<String> typeStrings = recommendation.getAllowedRelations(false);
		String defaultTypeString = recommendation.getDefaultRelation();
		if (defaultTypeString == null) {
			return new ArrayList<>();
		}
		List<EdgeType> types = getTypes(typeStrings);
		final List<EdgeType> allTypes = helper.getEdgeTypes();
		Collections.sort(types, new Comparator<EdgeType>() {
			@Override
			public int compare(EdgeType left, EdgeType right) {
				// indexOf returns -1 for types the helper does not list, so those sort ahead of
				// listed ones.
				Integer first = allTypes.indexOf(left);
				Integer second = allTypes.indexOf(right);
				return first.compareTo(second);
			}
		});
		// The default is inserted without checking it against the allowed list.
		types.add(0, lookupEdgeType(defaultTypeString));
		return types;
	}

	/**
	 * Drops strings that lookupEdgeType cannot map and keeps the input order.
	 */
	private List<EdgeType> getTypes(Collection<String> typeStrings) {
		List<EdgeType> types = new ArrayList<>();
		for (String s : typeStrings) {
			EdgeType et = lookupEdgeType(s);
			if (et != null) {
				types.add(et);
			}
		}
		return types;
	}

	public boolean isAllowedRelation(EdgeType edgeType) {
		return getAllowedRelations().contains(edgeType);
	}

	public boolean isRelationsForced() {
		return configuration.getRecommendations().isForced();
	}

	/**
	 * Builds a map from object type to neighbour object type to relation type with direction.
	 * Settings with an unknown object type are skipped; a known type gets an entry, possibly
	 * empty, even when none of its relations resolve.
	 */
	public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getDefaultSwimlaneSettings() {
		Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> result = new HashMap<>();
		for (ISwimlaneSetting setting : configuration.getSwimlaneSettings()) {
			SymbolType type = lookupObjectType(setting.getObjectType());
			if (type == null) {
				// Unknown object type
				continue;
			}
			for (ISwimlaneRelation relation : setting.getRelations()) {
				SymbolType relType = lookupObjectType(relation.getObjectType());
				EdgeType edgeType = lookupEdgeType(relation.getRelationType());
				// A missing direction means FORWARD; otherwise the string must be an exact
				// SwimlaneRelationDirection constant name, or valueOf throws
				// IllegalArgumentException.
				SwimlaneRelationDirection direction = relation.getRelationDirection() == null
						? SwimlaneRelationDirection.FORWARD
						: SwimlaneRelationDirection.valueOf(relation.getRelationDirection());
				Map<SymbolType, EdgeTypeWithDirection> tmp = result.computeIfAbsent(type, (t) -> new HashMap<>());
				if (relType != null && edgeType != null) {
					// A second relation to the same neighbour type replaces the first.
					tmp.put(relType, new EdgeTypeWithDirection(edgeType, direction));
					result.put(type, tmp);
				}
			}
		}
		return result;
	}

	public boolean isSwimlaneSettingsEditable() {
		return configuration.isSwimlanesEditable();
	}

	/**
	 * The object name is resolved as in getRecommendedRelationsBetween; the stored symbol string
	 * is returned upper-cased, or null when none is configured.
	 */
	public String getDefaultAltSymbol(String objectType) {
		String altSymbolString = configuration.getDefaultAltSymbol(lookupObjectString(objectType, false));
		return altSymbolString == null ? null : altSymbolString.toUpperCase();
	}

	/**
	 * Blocks while another thread holds lock, including the whole wait for a disposal to finish.
	 */
	public static RepositoryConfigurationDudemeister instance() {
		synchronized (lock) {
			return instance;
		}
	}

	/**
	 * Chooses the configuration source: a bundled demo resource under a demo license, the factory
	 * default when there is no workspace or it carries no XML, or else the workspace XML, which
	 * may then be written back. The finally block replaces the instance whenever a configuration
	 * was obtained.
	 */
	private static void updatedConfiguration(MTWorkspace workspace) {

		IRepositoryConfiguration conf = null;
		try {
			if (ExtensionFramework.getService(Features.class).isDemoLicense()) {
				InputStream is = RepositoryConfigurationDudemeister.class.getResourceAsStream("/demo/demo_rep_config.mtc");
				conf = RepositoryConfigurationFactory.loadWritableConfiguration(is);
			} else {
				String configXML = workspace == null ? null : workspace.getConfiguration();
				if (configXML == null) {
					LOG.warning(workspace == null ? "Setting up repository configuration without a workspace, falling back to the default configuration." : "Workspace '" + workspace.getTitle() + "' has no configuration, falling back to the default configuration.");
					// Loads through the factory's numbered overload instead of parsing XML.
					conf = RepositoryConfigurationFactory.loadWritableConfiguration(1);					
				} else {
					// The XML text is encoded as UTF-8 bytes for the parser.
					InputStream is = new ByteArrayInputStream(configXML.getBytes("UTF-8"));
					conf = RepositoryConfigurationFactory.loadWritableConfiguration(is);
					updateConfiguration(conf, workspace);
				}
			}
		} catch (SAXException | ParserConfigurationException | IOException | MTAccessException ex) {
			// A null conf means loading itself failed, which aborts setup. Otherwise only the
			// write-back failed, so the user sees a dialog and the method returns, yet the finally
			// block still installs the loaded configuration.
			if (conf == null) {
				throw new RuntimeException("Configuration failed to load", ex);
			} else {
				Logger.getLogger(RepositoryConfigurationDudemeister.class.getName()).log(Level.SEVERE, null, ex);
				UIOptionPane.showMessageDialog(null, Babel.getInstance().getLanguageBundle().getString("Could_not_load_repository_configuration"), Babel.getInstance().getLanguageBundle().getString("Failed_to_start_repository"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		} finally {
			// The old instance is disposed and its latch awaited before the new one is built, so
			// its service is unregistered before the new constructor registers another; all of
			// this holds lock and blocks instance().
			if (conf != null) {
				synchronized (lock) {
					if (instance != null) {
						instance.dispose();
						try {
							instance.disposed.await();
						} catch (InterruptedException ex) {
							LOG.warning("Interrupted while waiting for RepositoryConfigurationDudemeister to dispose");
						}
					}
					instance = new RepositoryConfigurationDudemeister(conf, new ExtensionsHelperImpl(ExtensionFramework.getContext()));
				}
				// Runs after the lock is released and reads the current instance; the default
				// layout passed on may be null.
				Margin.instance().setMargin(RepositoryConfigurationDudemeister.instance().getDefaultPaperLayout());
			}
		}
		
	}

	/**
	 * Writes back only when the configuration reports isUpdated(); the cast requires the factory's
	 * concrete implementation, and the workspace is saved immediately.
	 */
	private static void updateConfiguration(IRepositoryConfiguration conf, MTWorkspace ws) throws MTAccessException, IOException {
		if (conf.isUpdated()) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			RepositoryConfigurationWriter writter = new RepositoryConfigurationWriter(byteArrayOutputStream);
			writter.createOutput((RepositoryConfigurationImpl) conf);
			ws.setConfiguration(new String(byteArrayOutputStream.toByteArray()));
			ws.save();
		}
	}

	/**
	 * Same rule as getAllowedModels for relation types: edge types without a configuration string,
	 * or whose string the configuration lists, are kept and sorted by name.
	 */
	private List<EdgeType> getAllowedRelations() {
		Set<String> okInConfig = new HashSet<>();
		for (String s : configuration.getAvailableRelationTypes()) {
			okInConfig.add(s);
		}
		List<EdgeType> ret = new ArrayList<>();
		for (EdgeType edgeType : helper.getEdgeTypes()) {
			String configID = lookupEdgeString(edgeType);
			if (configID != null && !okInConfig.contains(configID)) {
				continue;
			}
			// Types without a config id, or listed in the configuration, are allowed
			ret.add(edgeType);
		}
		Collections.sort(ret, new Comparator<EdgeType>() {
			@Override
			public int compare(EdgeType left, EdgeType right) {
				return left.getName().compareTo(right.getName());
			}	
		});
		return ret;
	}

	/**
	 * Maps helper edge IDs to configuration strings, mostly by lower-casing and dropping
	 * underscores; IS_SPECIALISED_IN becomes isspecializedin and RACI_CONSULTANT becomes
	 * raciconsulted. It must stay the inverse of lookupEdgeType; unmapped IDs return null, which
	 * getAllowedRelations treats as always allowed.
	 */
	private String lookupEdgeString(EdgeType type) {
		switch (type.getID()) {
			case "FLOW":
				return ("flow");
			case "IS_FOLLOWED_BY":
				return ("isfollowedby");
			case "CONSISTS_OF":
				return ("consistsof");
			case "IS_A_PART_OF":
				return ("isapartof");
			case "IS_A_KIND_OF":
				return ("isakindof");
			case "IS_SPECIALISED_IN":
				return ("isspecializedin");
			case "INTERRELATES_WITH":
				return ("interrelateswith");
			case "CORRESPONDS_WITH":
				return ("correspondswith");
			case "VERIFICATION_FLOW":
				return ("verificationflow");
			case "SECONDARY_FLOW":
				return ("secondaryflow");
			case "DEFINES":
				return ("defines");
			case "ADRESSES":
				return ("adresses");
			case "HANDLES":
				return ("handles");
			case "IS_USED_BY":
				return ("isusedby");
			case "CONTROLS":
				return ("controls");
			case "IS_SITUATED_AT":
				return ("issituatedat");
			case "CAN_PLAY":
				return ("canplay");
			case "BELONGS_TO":
				return ("belongsto");
			case "IS_EMPOWERED":
				return ("isempowered");
			case "SUPPORTS":
				return ("supports");
			case "REQUIRES":
				return ("requires");
			case "RACI_RESPONSIBLE":
				return ("raciresponsible");
			case "RACI_ACCOUNTABLE":
				return ("raciaccountable");
			case "RACI_CONSULTANT":
				return ("raciconsulted");
			case "RACI_INFORMED":
				return ("raciinformed");
			case "REALIZE":
				return ("realize");
			default:
				return null;
		}
	}

	/**
	 * Inverse of lookupEdgeString; an unknown string returns null, the helper may also return null
	 * for an ID it lacks, and a null argument throws NullPointerException in the switch.
	 */
	private EdgeType lookupEdgeType(String typeString) {
		switch(typeString) {			
			case "flow":
				return helper.getEdgeType("FLOW");
			case "isfollowedby":
				return helper.getEdgeType("IS_FOLLOWED_BY");
			case "consistsof":
				return helper.getEdgeType("CONSISTS_OF");
			case "isapartof":
				return helper.getEdgeType("IS_A_PART_OF");
			case "isakindof":
				return helper.getEdgeType("IS_A_KIND_OF");
			case "isspecializedin":
				return helper.getEdgeType("IS_SPECIALISED_IN");
			case "interrelateswith":
				return helper.getEdgeType("INTERRELATES_WITH");
			case "correspondswith":
				return helper.getEdgeType("CORRESPONDS_WITH");
			case "verificationflow":
				return helper.getEdgeType("VERIFICATION_FLOW");
			case "secondaryflow":
				return helper.getEdgeType("SECONDARY_FLOW");
			case "defines":
				return helper.getEdgeType("DEFINES");
			case "adresses":
				return helper.getEdgeType("ADRESSES");
			case "handles":
				return helper.getEdgeType("HANDLES");
			case "isusedby":
				return helper.getEdgeType("IS_USED_BY");
			case "controls":
				return helper.getEdgeType("CONTROLS");
			case "issituatedat":
				return helper.getEdgeType("IS_SITUATED_AT");
			case "canplay":
				return helper.getEdgeType("CAN_PLAY");
			case "belongsto":
				return helper.getEdgeType("BELONGS_TO");
			case "isempowered":
				return helper.getEdgeType("IS_EMPOWERED");
			case "supports":
				return helper.getEdgeType("SUPPORTS");
			case "requires":
				return helper.getEdgeType("REQUIRES");
			case "raciresponsible":
				return helper.getEdgeType("RACI_RESPONSIBLE");
			case "raciaccountable":
				return helper.getEdgeType("RACI_ACCOUNTABLE");
			case "raciconsulted":
				return helper.getEdgeType("RACI_CONSULTANT");
			case "raciinformed":
				return helper.getEdgeType("RACI_INFORMED");
			case "realize":
				return helper.getEdgeType("REALIZE");
			default:
				return null;
		}
	}

	/**
	 * Static table from symbol IDs to configuration strings; several strings differ from the ID,
	 * e.g. DECISION is gateway, ORGANISATION is organization and the APPLICATION_ types drop their
	 * prefix. Unmapped IDs return null, which the allowed-type filters treat as always allowed.
	 */
	private static String lookupObjectString(SymbolType type) {
		switch (type.getID()) {
			case "APPLICATION":
				return ("application");
			case "ARCHIVE":
				return ("archive");
			case "BUSINESS_OBJECT":
				return ("businessobject");
			case "DECISION":
				return ("gateway");
			case "CORE_DOCUMENT":
				return ("core_document");
			case "FORUM":
				return ("forum");
			case "INDICATOR":
				return ("indicator");
			case "INDIVIDUAL":
				return ("individual");
			case "INTERESTED_PARTY":
				return ("interestedparty");
			case "JOIN":
				return ("join");
			case "LOCATION":
				return ("location");
			case "MESSAGE":
				return ("message");
			case "ORGANISATION":
				return ("organization");
			case "POSITION":
				return ("position");
			case "POSSIBILITY":
				return ("possibility");
			case "PROBLEM":
				return ("problem");
			case "PROCESS":
				return ("process");
			case "ACTIVITY":
				return ("activity");
			case "PROJECT":
				return ("project");
			case "STRENGTH":
				return ("strength");
			case "REQUIREMENT":
				return ("requirement");
			case "RISK":
				return ("risk");
			case "ROLE":
				return ("role");
			case "TARGET":
				return ("target");
			case "TEXT":
				return ("text");
			case "TIME":
				return ("time");
			case "TOOL":
				return ("tool");
			case "WEB_COMPONENT":
				return ("webcomponent");
			case "WEAKNESS":
				return ("weakness");
			case "NOTE":
				return ("note");
			case "APPLICATION_COLLABORATION":
				return ("collaboration");
			case "APPLICATION_COMPONENT":
				return ("component");
			case "APPLICATION_INTERFACE":
				return ("interface");
			case "APPLICATION_INTERACTION":
				return ("interaction");
			case "APPLICATION_FUNCTION":
				return ("function");
			case "APPLICATION_SERVICE":
				return ("service");
			case "CAPABILITY":
				return ("capability");
			default:
				return null;
		}
	}

	/**
	 * Resolves a free-form object name: it is upper-cased, optionally remapped from variant names,
	 * checked against the helper, then translated. E.g. with isVariant true, man becomes MAN, then
	 * INDIVIDUAL, then individual if the helper knows that type.
	 */
	private String lookupObjectString(String id, boolean isVariant) {
		if (id == null) {
			return null;
		}
		id = id.toUpperCase();
		if (isVariant) {
			// Each check tests the possibly remapped id, but no remapped value matches a later
			// check, so the order of checks does not change the result.
			if (id.equals("AND") || id.equals("OR")) {
				id = "DECISION";
			}
			if (id.equals("GAUGE") || id.equals("TEXT")) {
				id = "INDICATOR";
			}
			if (id.equals("LOGO") || id.equals("TARGET")) {
				id = "TARGET";
			}
			if (id.equals("MAN") || id.equals("WOMAN") || id.equals("UNISEX")) {
				id = "INDIVIDUAL";
			}
			if (id.equals("FIGURE_FULL")) {
				id = "POSITION";
			}
			// This variant returns its string directly, without asking the helper.
			if (id.equals("FIGURE_TORSO")) {
				return "positiontorso";
			}
		}
		SymbolType type = helper.getSymbolType(id);
		return type == null ? null : lookupObjectString(type);
	}

	/**
	 * Inverse of the static lookupObjectString, except that procedure and process both give
	 * PROCESS; unknown strings return null.
	 */
	private SymbolType lookupObjectType(String typeString) {
		switch (typeString) {
			case "businessobject":
				return helper.getSymbolType("BUSINESS_OBJECT");
			case "procedure":
				return helper.getSymbolType("PROCESS");
			case "project":
				return helper.getSymbolType("PROJECT");
			case "gateway":
				return helper.getSymbolType("DECISION");
			case "join":
				return helper.getSymbolType("JOIN");
			case "requirement":
				return helper.getSymbolType("REQUIREMENT");
			case "target":
				return helper.getSymbolType("TARGET");
			case "indicator":
				return helper.getSymbolType("INDICATOR");
			case "role":
				return helper.getSymbolType("ROLE");
			case "position":
				return helper.getSymbolType("POSITION");
			case "interestedparty":
				return helper.getSymbolType("INTERESTED_PARTY");
			case "forum":
				return helper.getSymbolType("FORUM");
			case "organization":
				return helper.getSymbolType("ORGANISATION");
			case "individual":
				return helper.getSymbolType("INDIVIDUAL");
			case "problem":
				return helper.getSymbolType("PROBLEM");
			case "risk":
				return helper.getSymbolType("RISK");
			case "possibility":
				return helper.getSymbolType("POSSIBILITY");
			case "location":
				return helper.getSymbolType("LOCATION");
			case "time":
				return helper.getSymbolType("TIME");
			case "application":
				return helper.getSymbolType("APPLICATION");
			case "archive":
				return helper.getSymbolType("ARCHIVE");
			case "webcomponent":
				return helper.getSymbolType("WEB_COMPONENT");
			case "text":
				return helper.getSymbolType("TEXT");
			case "process":
				return helper.getSymbolType("PROCESS");
			case "activity":
				return helper.getSymbolType("ACTIVITY");
			case "strength":
				return helper.getSymbolType("STRENGTH");
			case "weakness":
				return helper.getSymbolType("WEAKNESS");
			case "core_document":
				return helper.getSymbolType("CORE_DOCUMENT");
			case "message":
				return helper.getSymbolType("MESSAGE");
			case "tool":
				return helper.getSymbolType("TOOL");
			case "note":
				return helper.getSymbolType("NOTE");
			case "collaboration":
				return helper.getSymbolType("APPLICATION_COLLABORATION");
			case "component":				
				return helper.getSymbolType("APPLICATION_COMPONENT");
			case "interface":
				return helper.getSymbolType("APPLICATION_INTERFACE");
			case "interaction":
				return helper.getSymbolType("APPLICATION_INTERACTION");
			case "function":
				return helper.getSymbolType("APPLICATION_FUNCTION");
			case "service":
				return helper.getSymbolType("APPLICATION_SERVICE");
			case "capability":
				return helper.getSymbolType("CAPABILITY");
			default:
				return null;
		}
	}

	/**
	 * Maps model IDs to configuration strings; ORGANISATION_MODEL uses the spelling
	 * organizationmodel. Any other ID returns null, which getAllowedModels treats as always
	 * allowed.
	 */
	private String lookupModelString(ModelType type) {
		switch (type.getID()) {
			case "GENERAL_MODEL":
				return "generalmodel";
			case "INTERESTED_PARTY_MODEL":
				return "interestedpartymodel";
			case "ORGANISATION_MODEL":
				return "organizationmodel";
			case "PROCESS_MODEL":
				return "processmodel";
			case "PRODUCT_MODEL":
				return "productmodel";
			case "PROJECT_MODEL":
				return "projectmodel";
			case "REQUIREMENT_MODEL":
				return "requirementmodel";
			case "SWIMLANE_MODEL":
				return "swimlanemodel";
			case "INFORMATION_MODEL":
				return "informationmodel";
			case "CONCEPT_MODEL":
				return "conceptmodel";
			case "BPMN_MODEL":
				return "bpmnmodel";
			case "APPLICATION_MODEL":
				return "applicationmodel";
			case "CAPABILITY_MODEL":
				return "capabilitymodel";	
			default:
				return null;
		}
	}
	
}
