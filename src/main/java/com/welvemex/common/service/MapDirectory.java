package com.welvemex.common.service;

import com.weldelor.util.logger.Logger;
import com.welvemex.common.models.MapModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The maps shipped under com/welvemex/common/maps/: index.txt names one map file a line (see
 * MapModel for the file format). "Random" is not a map but the choice of a random one, which the
 * server resolves when the game starts.
 */
public class MapDirectory {
	private static Logger logger = Logger.getLogger(MapDirectory.class.getName());

	public static final String RANDOM_MAP = "Random";
	private static final String PATH = "/com/welvemex/common/maps/";

	private static MapDirectory instance = null;

	private final Map<String, MapModel> maps = new LinkedHashMap<String, MapModel>();

	public static synchronized MapDirectory getInstance() {
		if (instance == null) {
			instance = new MapDirectory();
		}
		return instance;
	}

	/**
	 * A map that fails to load is logged and left out.
	 */
	private MapDirectory() {
		try (InputStream index = MapDirectory.class.getResourceAsStream(PATH + "index.txt")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8));
			String file;
			while ((file = r.readLine()) != null) {
				file = file.trim();
				if (file.isEmpty() || file.startsWith("#")) {
					continue;
				}
				try (InputStream in = MapDirectory.class.getResourceAsStream(PATH + file)) {
					MapModel map = new MapModel(in);
					maps.put(map.getName(), map);
				} catch (Exception ex) {
					logger.warn("Unable to load map " + file, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to read the map index", ex);
		}
	}

	/**
	 * Null for an unknown name.
	 */
	public MapModel getMap(String name) {
		return maps.get(name);
	}

	/**
	 * The names of the shipped maps in index order, without "Random".
	 */
	public List<String> getMapNames() {
		return new ArrayList<String>(maps.keySet());
	}

	public boolean isRandomMap(String name) {
		return RANDOM_MAP.equals(name);
	}

	public MapModel getRandomMap(Random random) {
		List<MapModel> list = new ArrayList<MapModel>(maps.values());
		return list.get(random.nextInt(list.size()));
	}
}
