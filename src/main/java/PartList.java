/*
 * A Vector of MeshParts with typed add and get, plus an occlusion pass. filterOccluded walks this
 * list, skips parts outside the eye's circle, and tests each remaining part against the other
 * nearby parts in occluders, keeping it only if none hides it; hidden parts are counted, not
 * stored.
 */
import java.util.Vector;

public final class PartList extends Vector {

    public final void addPart(MeshPart part) {
        super.addElement(part);
    }

    public final void addAllParts(PartList other) {
        int n = other.size();
        for (int i = 0; i < n; i++) {
            addPart(other.partAt(i));
        }
    }

    public final MeshPart partAt(int i) {
        return (MeshPart) super.elementAt(i);
    }

    // Adds to kept the parts near the eye that no nearer occluder hides; returns how many were hidden.
    public final int filterOccluded(PartList kept, PartList occluders,
                                    Vec2 eye, float eyeRadius) {
        Vec2 upperA = new Vec2();
        Vec2 lowerA = new Vec2();
        Vec2 dirA = new Vec2();
        Vec2 upperB = new Vec2();
        Vec2 lowerB = new Vec2();
        Vec2 dirB = new Vec2();
        int n = size();
        int removed = 0;
        for (int i = 0; i < n; i++) {
            MeshPart partA = partAt(i);
            // Parts out of range are neither kept nor counted as removed.
            if (!Blob.overlaps(eye, eyeRadius, partA.center, partA.radius)) {
                continue;
            }
            float distA = partA.projectOntoAxis(dirA, upperA, lowerA, eye);
            boolean occluded = false;
            int m = occluders.size();
            for (int j = 0; j < m; j++) {
                MeshPart partB = occluders.partAt(j);
                if (partB == partA ||
                    !Blob.overlaps(eye, eyeRadius, partB.center, partB.radius)) {
                    continue;
                }
                float distB =
                        partB.projectOntoAxis(dirB, upperB, lowerB, eye);
                // B hides A when B is not farther, lies within 90 degrees of A's direction, and
                // its span reaches strictly past A's on both sides, judged by cross-product signs
                // of the upper and lower extent vectors.
                if (!(distB > distA) &&
                    !(Vec2.dot(dirA, dirB) < 0.0f) &&
                    Vec2.cross(upperB, upperA) > 0.0f &&
                    Vec2.cross(lowerA, lowerB) > 0.0f) {
                    occluded = true;
                    removed++;
                    // One occluder is enough, so each part is counted at most once.
                    break;
                }
            }
            if (!occluded) {
                kept.addPart(partA);
            }
        }
        return removed;
    }
}
