package com.garmedor.structure.internal.sync;

import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable, deterministic identity for the root-URI set a doc is anchored
 * to. Two {@link RootPairIdentity} instances are {@link #equals equal} iff
 * their layout (two-way/three-way), ambiguity flag and normalised root list
 * are equal.
 *
 * <h2>Fingerprint grammar</h2>
 * {@code ("2way:" | "3way:") [root ["|" root]*] ["|?"]}
 * where:
 * <ul>
 *   <li>roots are emitted in a FIXED role order (2-way: REF, ONE; 3-way:
 *       REF, ONE, TWO) so two docs whose UriInfo insertion order differs
 *       still yield the same fingerprint for the same set of roots,</li>
 *   <li>each root is rendered by {@link NormalizedCompareRoot#toString()},</li>
 *   <li>a trailing {@code "|?"} marker indicates the identity is AMBIGUOUS:
 *       at least one registered root URI was rejected by the normaliser.</li>
 * </ul>
 * When every registered URI was rejected the fingerprint is
 * {@code "roots:<ambiguous>"}. The 2-way and 3-way grammars differ by prefix
 * so the same root set in a different arity cannot collide.
 *
 * <p>The fingerprint is <em>not</em> a MAC; it is an integrity check, not an
 * authenticator.</p>
 */
public final class RootPairIdentity {

    private static final Logger LOG = LoggerFactory.getLogger(RootPairIdentity.class);

    /** Marker identity for "roots could not be derived". */
    public static final RootPairIdentity UNKNOWN = new RootPairIdentity(
            false,
            Collections.<NormalizedCompareRoot>emptyList(),
            true,
            "roots:<unknown>");

    /** Fixed role order for 2-way layouts: REF, ONE. */
    private static final Role[] TWO_WAY_ORDER = new Role[]{Role.REF, Role.ONE};
    /** Fixed role order for 3-way layouts: REF, ONE, TWO. */
    private static final Role[] THREE_WAY_ORDER = new Role[]{Role.REF, Role.ONE, Role.TWO};

    private final boolean threeWay;
    private final List<NormalizedCompareRoot> roots;
    private final boolean ambiguous;
    private final String fingerprint;

    private RootPairIdentity(final boolean threeWay,
                             final List<NormalizedCompareRoot> roots,
                             final boolean ambiguous,
                             final String fingerprint) {
        this.threeWay = threeWay;
        // The list is copied and then wrapped, so later changes to the caller's list cannot alter
        // roots(), equals or hashCode.
        this.roots = Collections.unmodifiableList(new ArrayList<>(roots));
        this.ambiguous = ambiguous;
        this.fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
    }

    /**
     * Derives the identity from the registered {@code UriInfo} entries of a
     * {@link IDeltaDoc}, in a fixed role order. Does not mutate the doc.
     * URIs rejected by the normaliser mark the identity {@link #ambiguous()}
     * and are logged with their role.
     */
    public static RootPairIdentity of(final IDeltaDoc doc) {
        Objects.requireNonNull(doc, "doc");
        return of(doc.uriInfos(), doc.isThreeWay());
    }

    /**
     * Derives the identity from the uriInfo map directly. Walks the role
     * order of 2-way vs 3-way layouts; entries whose URI is blank or null
     * are skipped. A URI that the normaliser rejects marks the identity
     * ambiguous and contributes a {@code |?} token to the fingerprint.
     */
    public static RootPairIdentity of(final Map<Role, UriInfo> uriInfos, final boolean threeWay) {
        Objects.requireNonNull(uriInfos, "uriInfos");
        // Iterating the fixed role order, not the map, makes the result independent of the map's
        // ordering. Roles outside the order are ignored, such as TWO in a two-way layout.
        final Role[] roleOrder = threeWay ? THREE_WAY_ORDER : TWO_WAY_ORDER;
        final List<NormalizedCompareRoot> normalized = new ArrayList<>();
        boolean anyRaw = false;
        boolean anyRejected = false;
        for (final Role role : roleOrder) {
            final UriInfo info = uriInfos.get(role);
            if (info == null) {
                continue;
            }
            final String raw = info.uri();
            // A null, empty or whitespace-only URI is skipped and does not make the identity
            // ambiguous. Only non-blank text is passed to the normaliser.
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            anyRaw = true;
            // A null result from the normaliser is treated as a rejection.
            final NormalizedCompareRoot root = NormalizedCompareRoot.of(role, raw);
            if (root == null) {
                anyRejected = true;
                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sync-orch] root.normalize rejected role=%s raw=%s",
                            role, truncate(raw)));
                }
                continue;
            }
            normalized.add(root);
        }
        // AMBIGUOUS iff a raw URI was rejected by the normaliser OR we have
        // no normalised roots but at least one registered URI.
        final boolean ambiguous = anyRejected || (anyRaw && normalized.isEmpty());
        // Examples: in a two-way layout where REF normalises and ONE is rejected, the result is
        // "2way:<REF root>|?". With no URIs at all, the result is "2way:" and the identity is not
        // ambiguous.
        final String fp = buildFingerprint(threeWay, normalized, ambiguous);
        return new RootPairIdentity(threeWay, normalized, ambiguous, fp);
    }

    /**
     * Builds the deterministic fingerprint from the normalised root list.
     *
     * <p>Shapes:
     * <ul>
     *   <li>no normalised + ambiguity (every URI rejected) → {@code "roots:<ambiguous>"};</li>
     *   <li>otherwise → {@code "2way:"} or {@code "3way:"} followed by the
     *       roots separated by {@code '|'}, optionally followed by
     *       {@code "|?"} if ambiguous.</li>
     * </ul>
     */
    private static String buildFingerprint(final boolean threeWay,
                                           final List<NormalizedCompareRoot> roots,
                                           final boolean ambiguous) {
        // This shape applies only when every non-blank URI was rejected.
        if (ambiguous && roots.isEmpty()) {
            return "roots:<ambiguous>";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(threeWay ? "3way:" : "2way:");
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(roots.get(i).toString());
        }
        if (ambiguous) {
            sb.append("|?");
        }
        return sb.toString();
    }

    private static String truncate(final String raw) {
        // Output is at most 80 characters: a longer value keeps 77 characters and adds "...".
        if (raw.length() <= 80) {
            return raw;
        }
        return raw.substring(0, 77) + "...";
    }

    /** True iff this identity was derived from a three-way layout. */
    public boolean threeWay() {
        return threeWay;
    }

    /** Unmodifiable normalised root list in role order. */
    public List<NormalizedCompareRoot> roots() {
        return roots;
    }

    /** True iff at least one registered URI was rejected by the normaliser. */
    public boolean ambiguous() {
        return ambiguous;
    }

    /** Canonical fingerprint used for logs and {@link #toString()}. */
    public String fingerprint() {
        return fingerprint;
    }

    /**
     * Log view of an identity; falls back to the {@link #UNKNOWN}
     * fingerprint for {@code null}.
     */
    public static String formatForLog(final RootPairIdentity identity) {
        // A null identity logs as "roots:<unknown>".
        return identity != null ? identity.fingerprint() : UNKNOWN.fingerprint;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof is false for null. The class is final, so equality stays symmetric.
        if (!(o instanceof RootPairIdentity)) {
            return false;
        }
        final RootPairIdentity other = (RootPairIdentity) o;
        return this.threeWay == other.threeWay
                && this.ambiguous == other.ambiguous
                && this.roots.equals(other.roots);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(threeWay, ambiguous, roots);
    }

    @Override
    public String toString() {
        return fingerprint;
    }
}
