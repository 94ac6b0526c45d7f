package com.welvemex.common.protocol;

import com.welvemex.common.GameInfo;
import com.welvemex.common.Point;
import com.welvemex.common.protocol.client.*;
import com.welvemex.common.protocol.server.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A protocol line: the class's simple name, then its fields separated by single spaces. Strings
 * go through escapeString (in quotes), booleans are 0 or 1, enums their name, numbers decimal, a
 * Point is "x y", an int array its numbers, a GameInfo its compile(false) and a GameConfig its
 * toString. A null field of any type is written as "" (an empty string). Each message class has a
 * public static REGEXP of its fields (built from the patterns below, one group each), a public
 * constructor from a Matcher of it, and compile().
 */
public abstract class Message {

	public static final String INT = "(\\-?\\d+)";
	public static final String NINT = "(\\-?\\d+|\"\")";
	public static final String STR = "\"([^\"]*)\"";
	public static final String BOOL = "(0|1)";
	public static final String ENUM = "(\\w+|\"\")";
	public static final String POINT = "(\\-?\\d+ \\-?\\d+|\"\")";
	public static final String INTS = "(\\-?\\d+(?: \\-?\\d+)*)";
	private static final String NULL = "\"\"";

	/**
	 * Every class that parse knows, by simple name.
	 */
	private static class Registry {
		private static final Map<String, Pattern> patterns = new HashMap<String, Pattern>();
		private static final Map<String, Constructor<?>> constructors = new HashMap<String, Constructor<?>>();
		static {
			Class<?>[] classes = { LoginRequest.class, CreateGameRequest.class, JoinGameRequest.class,
					SpectateGameRequest.class, GameStateRequest.class, ChatRequest.class, PrivateChatRequest.class,
					BuildCreepRequest.class, BuildTowerRequest.class, UpgradeTowerRequest.class, SellTowerRequest.class,
					ChangeStrategyRequest.class, InvestmentRequest.class, KillCountNotification.class,
					CreepEscapedNotification.class, NudgeRequest.class, PauseRequest.class, ExitGameNotification.class,
					StateSyncNotification.class, KillCountAck.class, InvestmentNotification.class, InvestmentResponse.class,
					TowerBuiltNotification.class, TowerUpgradedNotification.class, TowerStrategyChangedNotification.class,
					TowerSoldNotification.class, TowerSoldExecuteNotification.class, CreepBuiltNotification.class,
					TransferCreepNotification.class, LifeLostNotification.class, GameOverNotification.class,
					TowerActionFailedNotification.class, CreepBuildFailedNotification.class, AsyncNotification.class,
					SyncUpdate.class, ChatMessage.class, PrivateChatMessage.class, LoginResponse.class,
					UpdatePlayerNotification.class, ClientLogoutNotification.class, UpdateFriendNotification.class,
					UpdateIgnoreNotification.class, KeepAliveNotification.class, GameInfoNotification.class,
					GameStartNotification.class, GameStateNotification.class, GameSavedNotification.class,
					ClientQuitNotification.class, NudgedNotification.class, PausedNotification.class, BetNotification.class,
					AchievementUnlockedNotification.class, FriendOnlineNotification.class,
					SurvivorHighscoreNotification.class };
			try {
				for (Class<?> c : classes) {
					patterns.put(c.getSimpleName(), Pattern.compile((String) c.getField("REGEXP").get(null)));
					constructors.put(c.getSimpleName(), c.getConstructor(Matcher.class));
				}
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	/**
	 * Reads a whole line back into its message. An unknown name or fields that do not match the
	 * class's REGEXP (or values out of range) throw IllegalArgumentException.
	 */
	public static Message parse(String line) {
		int space = line.indexOf(' ');
		String name = (space < 0 ? line : line.substring(0, space));
		Pattern p = Registry.patterns.get(name);
		if (p == null) {
			throw new IllegalArgumentException("Unknown message: " + line);
		}
		Matcher m = p.matcher(space < 0 ? "" : line.substring(space + 1));
		if (!m.matches()) {
			throw new IllegalArgumentException("Broken message: " + line);
		}
		try {
			return (Message) Registry.constructors.get(name).newInstance(m);
		} catch (InvocationTargetException ex) {
			throw new IllegalArgumentException("Broken message: " + line, ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * In quotes; a quote inside becomes an apostrophe and a line break a space, null gives "".
	 */
	public static String escapeString(String s) {
		return "\"" + (s == null ? "" : s.replace('"', '\'').replace('\n', ' ').replace('\r', ' ')) + "\"";
	}

	/**
	 * One field as it is written on the line.
	 */
	public static String format(Object f) {
		if (f == null || f instanceof String) {
			return escapeString((String) f);
		} else if (f instanceof Boolean) {
			return ((Boolean) f) ? "1" : "0";
		} else if (f instanceof Enum) {
			return ((Enum<?>) f).name();
		} else if (f instanceof Point) {
			return ((Point) f).x + " " + ((Point) f).y;
		} else if (f instanceof int[]) {
			StringBuilder sb = new StringBuilder();
			for (int i : (int[]) f) {
				sb.append(sb.length() > 0 ? " " : "").append(i);
			}
			return sb.toString();
		} else if (f instanceof GameInfo) {
			return ((GameInfo) f).compile(false);
		}
		return f.toString();
	}

	/**
	 * Field patterns joined by single spaces.
	 */
	public static String pattern(String... fields) {
		return String.join(" ", fields);
	}

	public static int intOf(Matcher m, int group) {
		return Integer.parseInt(m.group(group));
	}

	public static long longOf(Matcher m, int group) {
		return Long.parseLong(m.group(group));
	}

	public static boolean boolOf(Matcher m, int group) {
		return "1".equals(m.group(group));
	}

	public static Integer integerOf(Matcher m, int group) {
		return NULL.equals(m.group(group)) ? null : Integer.valueOf(m.group(group));
	}

	public static <E extends Enum<E>> E enumOf(Class<E> type, Matcher m, int group) {
		return NULL.equals(m.group(group)) ? null : Enum.valueOf(type, m.group(group));
	}

	public static Point pointOf(Matcher m, int group) {
		if (NULL.equals(m.group(group))) {
			return null;
		}
		String[] xy = m.group(group).split(" ");
		return new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
	}

	public static int[] intsOf(Matcher m, int group) {
		String[] parts = m.group(group).split(" ");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	/**
	 * The whole line.
	 */
	public abstract String compile();

	/**
	 * The simple class name followed by the formatted fields.
	 */
	protected String line(Object... fields) {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		for (Object f : fields) {
			sb.append(' ').append(format(f));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && compile().equals(((Message) o).compile());
	}

	@Override
	public int hashCode() {
		return compile().hashCode();
	}

	@Override
	public String toString() {
		return compile();
	}
}
