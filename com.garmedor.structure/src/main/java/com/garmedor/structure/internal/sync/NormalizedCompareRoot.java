package com.garmedor.structure.internal.sync;

import com.garmedor.script.Role;

import java.util.Objects;

/**
 * Canonical form of a compare root: a {@link Role} paired with the URI produced by
 * {@link CompareRootNormalizer#normalize(String)}.
 */
public final class NormalizedCompareRoot {

    private final Role role;
    /** URI in canonical form as returned by the normalizer. */
    private final String canonicalUri;

    private NormalizedCompareRoot(Role role, String canonicalUri) {
        this.role = Objects.requireNonNull(role, "role");
        this.canonicalUri = Objects.requireNonNull(canonicalUri, "canonicalUri");
    }

    /**
     * Build a normalized compare root from a raw role + uri expression. Returns {@code null}
     * when the normalizer yields no canonical form.
     */
    public static NormalizedCompareRoot of(Role role, String rawUri) {
        // Role is checked before normalizing, so a null role throws even when the URI would
        // normalize to null.
        Objects.requireNonNull(role, "role");
        String canonical = CompareRootNormalizer.normalize(rawUri);
        // No canonical form yields null rather than an exception, so callers must null-check.
        if (canonical == null) {
            return null;
        }
        return new NormalizedCompareRoot(role, canonical);
    }

    public Role role() {
        return role;
    }

    public String canonicalUri() {
        return canonicalUri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NormalizedCompareRoot other)) {
            return false;
        }
        // Two different raw URIs that normalize to the same canonical URI under the same role are
        // equal.
        return role == other.role && canonicalUri.equals(other.canonicalUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, canonicalUri);
    }

    @Override
    public String toString() {
        return role + "=" + canonicalUri;
    }
}
