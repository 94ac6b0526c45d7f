package com.welvemex.client.game.path;

import com.welvemex.common.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell of a creep way, in map coordinates. It knows the cells that follow it, whether creeps are
 * hidden underground on it, and the centre of its cell in the context's display pixels.
 */
public class PathSegment extends Point {

	private final boolean underground;
	private final List<PathSegment> successors = new ArrayList<PathSegment>(1);
	private Point displayCenter = null;

	public PathSegment(int x, int y, boolean underground) {
		super(x, y);
		this.underground = underground;
	}

	public boolean isUnderground() {
		return underground;
	}

	/**
	 * The segments that follow this one; empty at the end of the way.
	 */
	public List<PathSegment> getSuccessors() {
		return successors;
	}

	public void addSuccessor(PathSegment segment) {
		successors.add(segment);
	}

	public Point getDisplayCenter() {
		return displayCenter;
	}

	void setDisplayCenter(Point displayCenter) {
		this.displayCenter = displayCenter;
	}
}
