package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.IOException;

import render3d.mascot.RendererMascot;

/**
 * Model loaded from a grouped container with a spatial partition tree for
 * per-frame frustum culling.
 */
public final class FigureSet implements Renderable {

    /** Model resource metadata. */
    private int[] header;

    private Figure[] figures;
    private int visibleCount;
    private short[] visibleIndices;

    /** Spatial partition tree nodes and cull defaults. */
    private int[] gridCells;
    private int[] rowDefaults;
    private int gridWidth;
	private int gridHeight;

    /**
     * If the stream fails, the IOException is swallowed, leaving any fields not yet read as null.
     */
    public FigureSet(byte[] data, Texture texture) {
        readFigures(CheatStore.openStream(data), texture);
    }

	private void readFigures(DataInputStream stream, Texture texture) {
		try {
            // Read 16-byte header
			DataInputStream input = stream;
			int[] item = new int[4];
			item[0] = input.readInt();
			item[1] = input.readInt();
			item[2] = input.readInt();
			item[3] = input.readInt();
            header = item;

			// This length is read before the grid size but is only skipped after the node data.
			int skipLength = stream.readInt();
			gridWidth = stream.readShort();
			gridHeight = stream.readShort();

            // Read partition tree
            gridCells = new int[gridHeight * gridWidth];
            CheatStore.readInts(stream, gridCells);

            stream.skip(skipLength);  // skip the number of bytes given by the length field

			rowDefaults = new int[gridHeight];
			// -2 marks a node that has no cached rejecting plane yet.
			CheatStore.fill(rowDefaults, -2);

            // Read embedded figures
			int totalCount;
            figures = new Figure[totalCount = stream.readUnsignedShort()];
			for (int i = 0; i < totalCount; i++) {
				int count;
				byte[] bytes = new byte[count = stream.readUnsignedShort()];
                CheatStore.readFully(stream, bytes);
				Figure figure = new Figure(bytes);

                if (texture != null) {
                    figure.setTexture(texture);
                }

                figures[i] = figure;
            }

            // There is at most one slot per figure, because each leaf adds a single index.
            visibleIndices = new short[totalCount];
		} catch (IOException e) {
		}
	}

	public final int[] getHeader() {
		return header;
	}

	// =====================================================================
	//  Spatial partition tree traversal
	//
	//  Each node holds six bound values (center, then half extents),
	//  followed by a figure index (>= 0) or a negative marker and the
	//  indices of two child nodes.
	// =====================================================================
	private void cullTree(RendererMascot renderer, int[] tree, int cellIndex, boolean doCull) {
		int clipResult = -1;
		int cellOffset = cellIndex * gridWidth;
		CameraState camera1;
		CameraState camera2 = camera1 = renderer.getState();
		int savedClipMask = camera1.clipMask;

		// A negative clipMask disables culling for the whole subtree.
		if (doCull && savedClipMask >= 0) {
			int cachedPlane = rowDefaults[cellIndex];
			int centerX = tree[cellOffset++];
			int centerY = tree[cellOffset++];
			int centerZ = tree[cellOffset++];
			int halfW = tree[cellOffset++];
			int halfH = tree[cellOffset++];
			int radiusExtra = tree[cellOffset++];

			int[] cellDefaults = rowDefaults;
			int startPlane = cachedPlane;

			// --- Inlined frustum clipping test ---
			CameraState camera;
			Vec3 nvec;
			Vec3[] normals = (camera = camera2).backNormals;
			int[] planeDists = camera.backDists;
			int testMask = -1;
			int clipMask2 = camera2.clipMask;
			int result;
			clipTest:
			{
				if (startPlane >= 0 && (clipMask2 & (1 << startPlane)) != 0) {
					int px = (nvec = normals[startPlane]).x;
					int py = nvec.y;
					int pz = nvec.z;
					int pd = px * centerX + py * centerY + pz * centerZ;
					// The plane distance is shifted left by 10 to match the unshifted dot product;
					// the half-extents are projected onto the normal's absolute components.
					int signedDist = pd - (planeDists[startPlane] << 10);
					int ax = px >= 0 ? px : -px;
					int ay = py >= 0 ? py : -py;
					int az = pz >= 0 ? pz : -pz;
					int threshold = ax * halfW + ay * halfH + az * radiusExtra;
					if (signedDist < -threshold) { result = startPlane; break clipTest; }
					// The box lies fully inside this plane, so its descendants skip the test for
					// it.
					if (signedDist >= threshold) { clipMask2 &= ~(1 << startPlane); }
					testMask = ~(1 << startPlane);
				}
				for (int i = 0; i < 6; i++) {
					int testBit = 1 << i;
					if ((clipMask2 & testMask & testBit) == 0) continue;
					int px = (nvec = normals[i]).x;
					int py = nvec.y;
					int pz = nvec.z;
					int pd = px * centerX + py * centerY + pz * centerZ;
					int signedDist = pd - (planeDists[i] << 10);
					int ax = px >= 0 ? px : -px;
					int ay = py >= 0 ? py : -py;
					int az = pz >= 0 ? pz : -pz;
					int threshold = ax * halfW + ay * halfH + az * radiusExtra;
					if (signedDist < -threshold) { camera2.clipMask = clipMask2; result = i; break clipTest; }
					if (signedDist >= threshold) { clipMask2 &= ~testBit; }
				}
				camera2.clipMask = clipMask2;
				result = -1;
			}

			cellDefaults[cellIndex] = result;
			clipResult = result;
			// Culling continues below this node only while some plane still intersects it.
			doCull = (result != -1) || camera2.clipMask != 0;
		} else {
			cellOffset += 6; // skip the node bounds
		}

		if (clipResult == -1) {
			int figureIndex;
			if ((figureIndex = tree[cellOffset++]) >= 0) {
				visibleIndices[visibleCount++] = (short) figureIndex;
			} else {
				// visit both child nodes
				cullTree(renderer, tree, tree[cellOffset++], doCull);
				cullTree(renderer, tree, tree[cellOffset], doCull);
			}
		}

		// Restores the parent's clipMask so sibling nodes are tested against the parent's full
		// plane set, also after a node that lay inside every plane cleared it.
		camera2.clipMask = savedClipMask;
	}

	public final void update(RendererMascot ctx) {
		visibleCount = 0;
		CameraState camState;
		(camState = ctx.getState()).clipMask = 63;
		cullTree(ctx, gridCells, 0, true);
	}

	public final void render(Graphics3D g3d, int tx, int ty, FigureLayout layout, Effect3D effect) {
		int count = visibleCount;
		short[] indices = visibleIndices;
		Figure[] figures = this.figures;

		for (int i = 0; i < count; i++) {
			g3d.renderFigure(figures[indices[i]], tx, ty, layout, effect);
		}
	}
}
