package com.calvodex.wsmfw.apf.module.saml.util;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;

/**
 * Initializes OpenSAML 4 beside OpenSAML 2, which the product's own single sign-on uses. Both ship
 * their object provider files under the same names (default-config.xml, saml2-assertion-config.xml,
 * ...), and OpenSAML 4 reads them through the thread's context class loader, which finds the first
 * on the class path. While OpenSAML 4 initializes, the context class loader answers each name with
 * the copy of an OpenSAML 4 module: a jar that registers OpenSAML 4 initializers.
 */
public final class APFOpenSAMLInitializer
{
	private static final String INITIALIZER_SERVICE = "META-INF/services/org.opensaml.core.config.Initializer";

	private APFOpenSAMLInitializer()
	{
	}

	/**
	 * Synchronized so only one caller at a time swaps the context class loader and runs OpenSAML 4
	 * initialization.
	 */
	public static synchronized void initialize() throws InitializationException
	{
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// A thread with no context class loader falls back to the loader that loaded OpenSAML 4.
		ClassLoader parent = previous != null ? previous : InitializationService.class.getClassLoader();
		thread.setContextClassLoader(new ClassLoader(parent)
		{
			@Override
			public URL getResource(String name)
			{
				try
				{
					Enumeration<URL> urls = getParent().getResources(name);
					while (urls.hasMoreElements())
					{
						URL url = urls.nextElement();
						String location = url.toString();
						int entry = location.indexOf("!/");
						if (location.startsWith("jar:") && entry > 0)
						{
							try
							{
								// Opening the stream only probes that the initializer service file
								// exists in the same jar. For example,
								// "jar:file:/a.jar!/default-config.xml" is probed as
								// "jar:file:/a.jar!/" plus the service path.
								new URL(location.substring(0, entry + 2) + INITIALIZER_SERVICE).openStream().close();
								return url;
							}
							catch (IOException notOpenSAML4)
							{
								// a jar of another OpenSAML generation
							}
						}
					}
				}
				catch (IOException e)
				{
					// fall back to the parent's first copy
				}
				// Copies outside jars are never preferred; when no copy qualifies, the parent's
				// first copy is used.
				return getParent().getResource(name);
			}
		});
		try
		{
			InitializationService.initialize();
		}
		finally
		{
			// Restored even when initialization throws, so the thread never keeps the filtering
			// loader.
			thread.setContextClassLoader(previous);
		}
	}
}
