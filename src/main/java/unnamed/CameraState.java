package unnamed;

/**
 * Camera pose plus frustum planes; the front and back plane sets let testClip cull spheres against
 * either set.
 */
public final class CameraState {

	// --- Position and orientation ---
	public Vec3 basePos = new Vec3();
	Vec3 spareVec = new Vec3();
	public Matrix3 axes = new Matrix3();

	// --- Scratch for updateCamera ---
	private Vec3 workPos = new Vec3();
	private Matrix3 workAxes = new Matrix3();

	// Start with identity axes
	{
		// The axes start as identity so updateCamera works before any orientation is assigned.
		axes.xAxis.copyFrom(Vec3.UNIT_X);
		axes.yAxis.copyFrom(Vec3.UNIT_Y);
		axes.zAxis.copyFrom(Vec3.UNIT_Z);
	}

	// --- Vectors derived in updateCamera ---
	private Vec3 offset = new Vec3();
	private Vec3 negAxisA = new Vec3();
	private Vec3 negAxisB = new Vec3();

	// --- Projection ---
	public int projectionScale = 768;
	private int clipPadLow;
	int clipPadHigh;
	/** Offset along axis A added to {@link #offset} (Q10). */
	int scaleA;
	/** Offset along axis B added to {@link #offset} (Q10). */
	int scaleB;

	// --- Frustum clipping ---
	public int clipMask;
	Vec3 centerPos;
	/** Copied into the target in computeView. */
	Vec3 lookAt;
	private Vec3 backPos;
	public Vec3 frontPos;
	/** Limit for the squared distance >> 10 in testClip. */
	long distanceLimit;
	Vec3[] planeOffsets;
	public Vec3[] frontNormals;
	public Vec3[] backNormals;
	public int[] frontDists;
	public int[] backDists;

	/**
	 * Every plane array has six entries, one per frustum plane; bit i of clipMask refers to index
	 * i.
	 */
	public CameraState() {
		planeOffsets = new Vec3[6];
		frontNormals = new Vec3[6];
		backNormals  = new Vec3[6];
		for (int i = 0; i < 6; i++) {
			planeOffsets[i] = new Vec3();
			frontNormals[i] = new Vec3();
			backNormals[i]  = new Vec3();
		}
		frontDists = new int[6];
		backDists  = new int[6];
		lookAt   = new Vec3();
		frontPos = new Vec3();
		backPos  = new Vec3();
		centerPos = new Vec3();
	}

	public final void setClipPads(int low, int high) {
		clipPadLow  = low;
		clipPadHigh = high;
	}

	// =====================================================================
	//  View matrix computation
	// =====================================================================

	public void computeView(Vec3 eye, Vec3 target, Matrix3 view) {
		// Copies lookAt into target before the view transform, so the target's previous contents
		// are always overwritten.
		target.copyFrom(lookAt);
		view.transformFrom(target, eye);
	}

	// =====================================================================
	//  Base position management
	// =====================================================================

	public final void setBasePos(Vec3 pos) {
		basePos.copyFrom(pos);
	}

	// =====================================================================
	//  Frustum plane evaluation
	// =====================================================================

	public void computePlaneDists(Vec3 eye, Matrix3 view, Vec3[] viewNormals, int[] planeDists) {
		Vec3[] offsets = planeOffsets;
		for (int i = 0; i < 6; i++) {
			Vec3 n;
			(n = viewNormals[i]).copyFrom(offsets[i]);
			view.transform(n);
			planeDists[i] = eye.dot(n);
		}
		// Planes 4 and 5 get the clip pads, one pushed outward and one pulled inward, so
		// setClipPads must be called before this to take effect.
		planeDists[4] += clipPadLow;
		planeDists[5] -= clipPadHigh;
	}

	// =====================================================================
	//  Frustum clipping test
	// =====================================================================

	public final int testClip(boolean useFront, Vec3 proximityCenter, int proximityRadiusSq_Q10, int cachedPlaneIdx) {
		Vec3 proximityRef;
		Vec3[] normals;
		int[] dists;

		if (useFront) {
			proximityRef = frontPos;
			normals = frontNormals;
			dists = frontDists;
		} else {
			proximityRef = backPos;
			normals = backNormals;
			dists = backDists;
		}

		// --- Phase 1: Sphere test ---
		long dx;
		long dy;
		long dz;
		long proximityDistSq;
		// Squared distance in Q10: for example, a 64-unit offset gives 4096 >> 10 = 4, which is
		// then compared against distanceLimit plus the radius term.
		if ((proximityDistSq = ((dx = proximityRef.x - proximityCenter.x) * dx + (dy = proximityRef.y - proximityCenter.y) * dy + (dz = proximityRef.z - proximityCenter.z) * dz) >> 10) > distanceLimit + proximityRadiusSq_Q10) {
			// When the sphere is too far away, the cached plane is reported as the rejecting plane
			// without testing it.
			if (cachedPlaneIdx != -1) {
				return cachedPlaneIdx;
			} else {
				return -2;
			}
		}

		// --- Phase 2: Plane tests ---
		int cx = proximityCenter.x;
		int cy = proximityCenter.y;
		int cz = proximityCenter.z;
		int mask = clipMask;
		int testMask = -1;
		// Early exit: test cached plane separately first
		long cachedSignedDist;
		long cachedProj;
		// The cached plane is tested first because it rejected last time, so a repeat rejection
		// ends the test early.
		if (cachedPlaneIdx >= 0 && (mask & 1 << cachedPlaneIdx) != 0) {
			Vec3 vec3;
			cachedProj = (long) (((vec3 = normals[cachedPlaneIdx]).x * cx + vec3.y * cy + vec3.z * cz) >> 10) - dists[cachedPlaneIdx];
			if ((cachedSignedDist = (cachedProj * cachedProj) >> 10) > proximityRadiusSq_Q10) {
				// squared distance exceeds the radius term
				if (cachedProj < 0) {
					return cachedPlaneIdx;
				}
				// The sphere lies fully inside this plane, so child tests can skip it.
				mask &= ~(1 << cachedPlaneIdx);
			}
			// The cached plane is excluded from the loop below so it is never tested twice.
			testMask = ~(1 << cachedPlaneIdx);
		}
		// Test remaining planes
		int testBit;
		long sdist;
		long planeSigned;
		int i;
		for (i = 0; i < 6; i++) {
			testBit = 1 << i;
			if ((mask & testMask & testBit) == 0) continue;
			Vec3 nvec;
			planeSigned = (long) (((nvec = normals[i]).x * cx + nvec.y * cy + nvec.z * cz) >> 10) - dists[i];
			// The cached test uses > while this loop uses >=, so a sphere exactly touching a plane
			// is treated differently depending on which path tests it.
			if (((sdist = (planeSigned * planeSigned) >> 10) >= proximityRadiusSq_Q10)) {
				if (planeSigned < 0) { return i; }
				mask &= ~testBit;
			}
		}
		// clipMask is written only when the sphere is not rejected; every rejecting return leaves
		// it unchanged.
		clipMask = mask;
		return -1;
	}

	/**
	 * Rebuilds the back plane set and view vectors from basePos, shifted by yawOffset and
	 * optionally rotated by tiltRot.
	 */
	public final void updateCamera(Vec3 yawOffset, Matrix3 tiltRot) {
		// Build combined position and orientation in workspace
		workPos.copyFrom(basePos);
		workPos.add(yawOffset);
		workAxes.copyFrom(axes);

		// Apply the optional rotation
		if (tiltRot != null) {
			tiltRot.transformTransposed(workPos);
			workAxes.multiply(tiltRot);
		}

		// The planes must be computed before computeView, because both read the same combined
		// workPos and workAxes.
		computePlaneDists(workPos, workAxes, backNormals, backDists);
		computeView(workPos, backPos, workAxes);

		// Derive view vectors:
		//  offset = axis C shifted along axes A and B by scaleA/scaleB
		//  negAxisA/B = negated axes A and B
		Vec3 ra = workAxes.xAxis;
		Vec3 rb = workAxes.yAxis;
		Vec3 fc = workAxes.zAxis;
		negAxisA.set(-ra.x, -ra.y, -ra.z);
		negAxisB.set(-rb.x, -rb.y, -rb.z);
		offset.copyFrom(fc);
		// The shift is axis A times scaleA, shifted right by 10: for example, with axis x = 1024
		// and scaleA = 512, the offset x grows by 512.
		offset.add(
				(ra.x * scaleA) >> 10,
				(ra.y * scaleA) >> 10,
				(ra.z * scaleA) >> 10);
		offset.add(
				(rb.x * scaleB) >> 10,
				(rb.y * scaleB) >> 10,
				(rb.z * scaleB) >> 10);
	}
}
