// Stand-in for the transaction engine's start: runs components, found by their @Named names, in one
// process.
//   Run Name [param=value ...] [Name2 [param=value ...]] ...
// param=value goes into the context before the component runs; key:=HEX puts the bytes of HEX into
// Msg tmp; a value @name is the current value of name in the context, else in tmp.
package mirevel.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

public class Run {
	static final String PACKAGE = "com.mirevel";
	static Map<String, Method> components;

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length;) {
			String name = args[i++];
			int first = i;
			while (i < args.length && args[i].contains("=")) {
				i++;
			}
			System.out.println(name + " -> " + run(name, Arrays.copyOfRange(args, first, i)));
		}
		System.out.println("context: " + Etf.CHILDREN);
		System.out.println("tmp: " + Msg.TMP.entrySet().stream()
				.map(e -> e.getKey() + "=" + (e.getValue() instanceof byte[]
						? HexFormat.of().withUpperCase().formatHex((byte[]) e.getValue()) : e.getValue()))
				.collect(Collectors.joining(", ", "{", "}")));
	}

	/** Puts each param=value into the context (or tmp), then calls the component named name. */
	public static int run(String name, String... params) throws Exception {
		if (components == null) {
			components = components();
		}
		Method component = components.get(name);
		if (component == null) {
			throw new IllegalArgumentException("no component named " + name);
		}
		for (String param : params) {
			put(param);
		}
		return call(name, component);
	}

	static void put(String arg) {
		int eq = arg.indexOf('=');
		String key = arg.substring(0, eq);
		String value = arg.substring(eq + 1);
		if (key.endsWith(":")) {
			Msg.setTmp(key.substring(0, key.length() - 1), HexFormat.of().parseHex(value));
			return;
		}
		if (value.startsWith("@")) {
			String ref = value.substring(1);
			value = Etf.getChildValue(ref) != null ? Etf.getChildValue(ref) : (String) Msg.getTmp(ref);
		}
		Etf.setChildValue(key, value);
	}

	static int call(String name, Method component) throws Exception {
		Parameter[] parameters = component.getParameters();
		Object[] values = new Object[parameters.length];
		for (int p = 0; p < parameters.length; p++) {
			String param = parameters[p].getAnnotation(Named.class).value();
			String value = Etf.getChildValue(param);
			if (value == null && !parameters[p].isAnnotationPresent(Optional.class)) {
				throw new IllegalArgumentException(name + ": no value for parameter " + param);
			}
			values[p] = parameters[p].getType() == int.class ? Integer.parseInt(value) : value;
		}
		try {
			return (Integer) component.invoke(null, values);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The public static methods marked @Named in the classes of package com.mirevel, by that name. */
	static Map<String, Method> components() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Map<String, Method> components = new HashMap<>();
		for (URL url : Collections.list(loader.getResources(PACKAGE.replace('.', '/')))) {
			URI uri = url.toURI();
			Path dir = "jar".equals(uri.getScheme())
					? FileSystems.newFileSystem(uri, Map.of()).getPath(PACKAGE.replace('.', '/'))
					: Paths.get(uri);
			List<Path> classes;
			try (Stream<Path> files = Files.list(dir)) {
				classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
			}
			for (Path file : classes) {
				String simple = file.getFileName().toString().replace(".class", "");
				for (Method m : Class.forName(PACKAGE + "." + simple, false, loader).getDeclaredMethods()) {
					if (m.isAnnotationPresent(Named.class) && Modifier.isStatic(m.getModifiers())
							&& Modifier.isPublic(m.getModifiers())) {
						components.put(m.getAnnotation(Named.class).value(), m);
					}
				}
			}
		}
		return components;
	}
}
