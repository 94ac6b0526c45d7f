package com.welvemex.client.game.path;

import com.welvemex.client.game.Context;
import com.welvemex.common.Point;
import com.welvemex.common.constants.ContextLocations;
import com.welvemex.common.models.MapModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways of the creeps through one context, built from the map's ways. Every way is a chain of
 * PathSegments from its start to the end.
 */
public class Path {

	private final List<PathSegment> starts = new ArrayList<PathSegment>();

	public Path(MapModel map, ContextLocations location) {
		for (List<Point> way : map.getWays()) {
			PathSegment previous = null;
			for (Point p : way) {
				// A repeated point adds no segment
				if (previous != null && previous.x == p.x && previous.y == p.y) {
					continue;
				}
				PathSegment segment = new PathSegment(p.x, p.y, map.isUnderground(p.x, p.y));
				Point center = new Point(p.x, p.y);
				translatePoint(center, location, map.getWidth(), map.getHeight());
				segment.setDisplayCenter(new Point(center.x * 20 + 10, center.y * 20 + 10));
				if (previous == null) {
					starts.add(segment);
				} else {
					previous.addSuccessor(segment);
				}
				previous = segment;
			}
		}
	}

	public List<PathSegment> getStarts() {
		return starts;
	}

	/**
	 * The start for a creep: the creep id picks one of the ways, so every client picks the same.
	 */
	public PathSegment getStart(long creepId, Context context) {
		return starts.get((int) (Math.abs(creepId) % starts.size()));
	}

	/**
	 * Turns a point of the canonical (top left) map into the rotated display of the given location, in
	 * place: 90 degrees clockwise for top right, 180 for bottom right, 270 for bottom left. Width and
	 * height are the canonical sizes (cells or pixels).
	 */
	public static void translatePoint(Point p, ContextLocations loc, int width, int height) {
		int x = p.x;
		int y = p.y;
		if (loc == ContextLocations.TOPRIGHT) {
			p.x = height - 1 - y;
			p.y = x;
		} else if (loc == ContextLocations.BOTTOMRIGHT) {
			p.x = width - 1 - x;
			p.y = height - 1 - y;
		} else if (loc == ContextLocations.BOTTOMLEFT) {
			p.x = y;
			p.y = width - 1 - x;
		}
	}

	/**
	 * The inverse of translatePoint: a point of the location's display back to the canonical map.
	 */
	public static void untranslatePoint(Point p, ContextLocations loc, int width, int height) {
		int x = p.x;
		int y = p.y;
		if (loc == ContextLocations.TOPRIGHT) {
			p.x = y;
			p.y = height - 1 - x;
		} else if (loc == ContextLocations.BOTTOMRIGHT) {
			p.x = width - 1 - x;
			p.y = height - 1 - y;
		} else if (loc == ContextLocations.BOTTOMLEFT) {
			p.x = width - 1 - y;
			p.y = x;
		}
	}
}
