/*
 * Holds the id, name and optional builder class name of one sub-process, read from the
 * MgmtFwSubProcess element in the parsed process XML whose SUB_PROCESS_ID equals the given id.
 * getSubProcessObject keeps one map of id to instance in the shared cache under a single key, and
 * builds and stores an instance on a miss. The builder itself is not stored; it is created by
 * reflection each time it is asked for.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwFlatXmlTableName;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder.MgmtFwSubProcessBuilder;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwXMLUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MgmtFwSubProcess implements Serializable {

	private static final long serialVersionUID = 5930826464649003904L;
	private final String subProcessId;
	private final String subProcessName;
	private final String subProcessBuilderClassName;

	public MgmtFwSubProcess(String subProcessId) {
		// Parses the process XML on every call, which is why lookups go through the cached map in
		// getSubProcessObject.
		this(subProcessId, MgmtFwXMLUtils.getParsedDocument(MgmtFwFlatXmlTableName.PROCESS_FILE_NAME));
	}

	public MgmtFwSubProcess(String subProcessId, Document doc) {
		Element element = MgmtFwXMLUtils.getElementFromXml(doc, "MgmtFwSubProcess", "SUB_PROCESS_ID", subProcessId);
		this.subProcessId = element.getAttribute("SUB_PROCESS_ID");
		this.subProcessName = element.getAttribute("SUB_PROCESS_NAME");
		// An absent attribute is stored as null. An empty one is stored as given, and
		// getSubProcessBuilderClassName treats it the same as absent.
		this.subProcessBuilderClassName = element.hasAttribute("SUB_PROCESS_BUILDER") ? element.getAttribute("SUB_PROCESS_BUILDER") : null;
	}

	public static MgmtFwSubProcess getSubProcessObject(String subProcessId) {

		HashMap<String, MgmtFwSubProcess> subProcessObjectMap = null;
		// The cache key joins the prefix name, the delimiter value and the SUB_PROCESS_MAP name.
		String CACHE_KEY = MgmtFwEnums.MgmtFwConstants.CACHE_KEY_PREFIX.name() + MgmtFwEnums.MgmtFwConstants.CACHE_KEY_DELIMITER.getValue() + MgmtFwEnums.MgmtFwConstants.SUB_PROCESS_MAP.name();

		try {
			if (CacheHandler.containsKey(CACHE_KEY)) {
				subProcessObjectMap = (HashMap<String, MgmtFwSubProcess>)CacheHandler.get(CACHE_KEY);
				// A hit returns the cached instance, so every caller of the same id shares one
				// object.
				if (subProcessObjectMap.containsKey(subProcessId))
					return subProcessObjectMap.get(subProcessId);
			} else {
				subProcessObjectMap = new HashMap<>();
			}

			// On a miss, the instance is built, added to the map, and the whole map is written
			// back under the key. The first call creates the map. Any exception, including one
			// from reading the XML element, becomes a ProcessError with UNKNOWN_ERROR.
			MgmtFwSubProcess subProcessObject = new MgmtFwSubProcess(subProcessId);
			subProcessObjectMap.put(subProcessId, subProcessObject);
			CacheHandler.put(CACHE_KEY, subProcessObjectMap);
			return subProcessObject;
		} catch (Exception exception) {
			throw new MgmtFwException.ProcessError("Error fetching sub-process object map.", MgmtFwException.ProcessError.ErrorType.UNKNOWN_ERROR);
		}
	}
	public String getSubProcessId() {
		return subProcessId;
	}

	public String getSubProcessName() {
		return subProcessName;
	}
	
	/**
	 * Despite the name, this returns a builder instance. Each call loads the class and invokes its
	 * no-argument constructor, giving a new object every time. A null or empty class name yields
	 * Optional.empty. Reflective failures become ManagementTaskError, while a class that does not
	 * implement MgmtFwSubProcessBuilder fails the cast with an uncaught ClassCastException.
	 */
	public Optional<MgmtFwSubProcessBuilder> getSubProcessBuilderClassName() {

        if (subProcessBuilderClassName != null && !subProcessBuilderClassName.isEmpty()) {
            try {
                Class<?> subProcessBuilderClass = Class.forName(subProcessBuilderClassName);
                MgmtFwSubProcessBuilder subProcessBuilder = (MgmtFwSubProcessBuilder) subProcessBuilderClass.getDeclaredConstructor().newInstance();
                return Optional.of(subProcessBuilder);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                throw new MgmtFwException.ManagementTaskError("Error while initializing data processor for management task.", MgmtFwException.ManagementTaskError.ErrorType.MANAGEMENT_INITIALIZATION_ERROR);
            }
        }
        return Optional.empty();
    }
}
