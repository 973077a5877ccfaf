/*
 * Before a dimension unloads, this code decides whether Distant Horizons' per-level storage can be
 * let go, working only by reflection against one exact installed version. prepare follows a chain
 * of objects and checks the type at each step: the ServerLevel, then DH's level wrapper, world,
 * server level, V2 provider, migrator, and finally the V1 provider and its repo. The result
 * carries a Lease only when that repo is found registered in DH's static connection registry.
 * release must then get that lease. It checks other registry entries with the same connection
 * string and removes closed ones, then closes the provider and confirms the JDBC connection is
 * closed. The registry map is shared with DH by reference.
 */
package com.solvezo.wdl.world.runtime;

import com.solvezo.wdl.SolveZo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

/**
 * Exact-version Distant Horizons unload compatibility.
 *
 * <p>For DH 3.2.0-b this class resolves, by reflection, the Forge-side DH
 * {@code ServerLevelWrapper}, the shared {@code IDhWorld}, the DH server level,
 * its V2 provider, the V1 data migrator, and the V1 provider's JDBC repo. Each
 * class, method, and field must resolve with the expected type, or the unload
 * is blocked rather than touching state that cannot be verified.</p>
 *
 * <p>While a V1 migration is running the caller is told to wait. Otherwise the
 * target V1 provider is captured, and on release it is closed and its JDBC
 * connection verified closed. Other repos registered under the same connection
 * string are removed from DH's registry only if their connection is already
 * closed; a live peer blocks the unload.</p>
 */
public final class DistantHorizonsCompat {
    /**
     * Used for both ModList.isLoaded and getModContainerById, so a mismatch with DH's registered
     * id makes every prepare report NOT_PRESENT.
     */
    public static final String MOD_ID = "distanthorizons";
    /**
     * Compared with String.equals against installedVersion(), so any other text, including
     * "unknown", leads to PASSTHROUGH_VERSION with nothing resolved.
     */
    public static final String EXACT_VERSION = "3.2.0-b";

    /**
     * Each class name is loaded in prepare with initialize=false, so resolving it runs no static
     * initializer. If a name is missing, ClassNotFoundException lands in the catch as
     * BLOCKED_SHAPE.
     */
    private static final String WRAPPER_CLASS =
            "com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_forge";
    private static final String SHARED_API_CLASS =
            "com.seibel.distanthorizons.core.api.internal.SharedApi";
    private static final String LEVEL_WRAPPER_CLASS =
            "com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper";
    private static final String DH_WORLD_CLASS =
            "com.seibel.distanthorizons.core.world.IDhWorld";
    private static final String DH_SERVER_LEVEL_CLASS =
            "com.seibel.distanthorizons.core.level.AbstractDhServerLevel";
    private static final String V2_PROVIDER_CLASS =
            "com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2";
    private static final String MIGRATOR_CLASS =
            "com.seibel.distanthorizons.core.file.fullDatafile.V2.DataMigratorV1";
    private static final String V1_PROVIDER_CLASS =
            "com.seibel.distanthorizons.core.file.fullDatafile.V1.FullDataSourceProviderV1";
    private static final String REPO_CLASS =
            "com.seibel.distanthorizons.core.sql.repo.AbstractDhRepo";

    private DistantHorizonsCompat() {
    }

    /** Outcome of inspecting a dimension's target DH provider before the normal unload runs. */
    public enum State {
        /** DH is not installed. */
        NOT_PRESENT,
        /** The installed DH is not the exact supported version; pass through untouched. */
        PASSTHROUGH_VERSION,
        /** A target V1 provider was captured (or none exists); unload may continue normally. */
        READY,
        /** The target V1 data migration is running; the unload must wait for it to finish. */
        WAITING_MIGRATION,
        /** The installed DH shape does not match the compat contract; block the unload. */
        BLOCKED_SHAPE,
        /** Resolved but the runtime state is missing or of the wrong type; block the unload. */
        BLOCKED_STATE
    }

    /**
     * Holder of the captured target V1 provider and its repo ownership, carried
     * only when {@link #prepare(ServerLevel, String)} reached {@link State#READY}.
     * The {@code Method} fields are the resolved accessors used to read and
     * close target state.
     */
    public static final class Lease {
        private final String dimensionId;
        /**
         * The V1 provider that release closes exactly once through providerClose.
         */
        private final Object provider;
        /**
         * The target repo. The stale scan skips it by identity (==), and its connection is read
         * before and after the close.
         */
        private final Object repo;
        private final Method providerClose;
        private final Method repoIsConnected;
        private final Method repoGetConnection;
        /**
         * Used to type-check peer repos found in the shared registry; a peer of another type
         * blocks the release.
         */
        private final Class<?> repoClass;
        /**
         * The live static registry object from DH, not a copy, so removals in release change DH's
         * own state.
         */
        private final ConcurrentMap<Object, Object> activeConnectionsByRepo;
        /**
         * The non-blank string the target repo was registered under when prepare ran. Peers count
         * as sharing the connection when their value equals it.
         */
        private final String targetConnectionString;

        private Lease(
                String dimensionId,
                Object provider,
                Object repo,
                Method providerClose,
                Method repoIsConnected,
                Method repoGetConnection,
                Class<?> repoClass,
                ConcurrentMap<Object, Object> activeConnectionsByRepo,
                String targetConnectionString
        ) {
            this.dimensionId = dimensionId;
            this.provider = provider;
            this.repo = repo;
            this.providerClose = providerClose;
            this.repoIsConnected = repoIsConnected;
            this.repoGetConnection = repoGetConnection;
            this.repoClass = repoClass;
            this.activeConnectionsByRepo = activeConnectionsByRepo;
            this.targetConnectionString = targetConnectionString;
        }
    }

    /** State plus the lease captured for it; the lease is non-null only for {@link State#READY}. */
    public record PrepareResult(State state, String version, Lease lease, String detail) {
        /** True when the normal Forge unload may proceed. */
        public boolean allowsForgeUnload() {
            // READY with a null lease also allows the unload. That happens when DH has no world,
            // or does not track the level.
            return state == State.NOT_PRESENT
                    || state == State.PASSTHROUGH_VERSION
                    || state == State.READY;
        }

        /**
         * Exactly one of the three predicates is true for each of the six states: three allow, one
         * waits, two block.
         */
        public boolean waitsForMigration() {
            return state == State.WAITING_MIGRATION;
        }

        public boolean blocksUnload() {
            return state == State.BLOCKED_SHAPE || state == State.BLOCKED_STATE;
        }
    }

    /** Verdict from releasing a captured lease: whether the unload may continue, and the closed-state signal. */
    public record ReleaseResult(boolean released, boolean jdbcClosed, boolean dhIsConnectedValue, String detail) {
    }

    /** Whether the Distant Horizons jar is installed under the expected mod id. */
    public static boolean isLoaded() {
        // ModList.get() is queried on every call, and nothing is cached here.
        return ModList.get().isLoaded(MOD_ID);
    }

    /** The installed DH version string, or {@code "absent"}/{@code "unknown"} when not resolvable. */
    public static String installedVersion() {
        // Checking first returns "absent" without looking up a container.
        if (!isLoaded()) {
            return "absent";
        }
        // When the mod is loaded but no container matches, the result is "unknown". The version
        // object is rendered with toString, so the exact-version match depends on that rendering.
        return ModList.get()
                .getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    /**
     * Resolves the target dimension's DH world, level, and providers, verifies
     * the exact contract shape, reports an active target migration, and
     * captures the target V1 provider's repo ownership.
     *
     * <p>Any failure while resolving or invoking the contract is converted into
     * {@link State#BLOCKED_SHAPE} with a reason so the caller can block instead
     * of guessing. A non-exact DH version passes through untouched.</p>
     */
    public static PrepareResult prepare(ServerLevel level, String dimensionId) {
        // Order matters: a null level still gives NOT_PRESENT or PASSTHROUGH_VERSION, because it
        // is only checked once the exact version is confirmed.
        if (!isLoaded()) {
            return new PrepareResult(State.NOT_PRESENT, "absent", null, "DH not installed");
        }
        String version = installedVersion();
        if (!EXACT_VERSION.equals(version)) {
            return new PrepareResult(State.PASSTHROUGH_VERSION, version, null, "unverified_version; private DH state left untouched");
        }
        if (level == null) {
            return new PrepareResult(State.BLOCKED_STATE, version, null, "ServerLevel is null");
        }

        // Throwable is caught, not just Exception, so linkage errors from reflection and Errors
        // rethrown by invoke also become BLOCKED_SHAPE.
        try {
            // Classes are looked up through this class's own loader, so DH must be visible from
            // it.
            ClassLoader loader = DistantHorizonsCompat.class.getClassLoader();
            Class<?> wrapperClass = Class.forName(WRAPPER_CLASS, false, loader);
            Class<?> sharedApiClass = Class.forName(SHARED_API_CLASS, false, loader);
            Class<?> levelWrapperClass = Class.forName(LEVEL_WRAPPER_CLASS, false, loader);
            Class<?> dhWorldClass = Class.forName(DH_WORLD_CLASS, false, loader);
            Class<?> dhServerLevelClass = Class.forName(DH_SERVER_LEVEL_CLASS, false, loader);
            Class<?> v2ProviderClass = Class.forName(V2_PROVIDER_CLASS, false, loader);
            Class<?> migratorClass = Class.forName(MIGRATOR_CLASS, false, loader);
            Class<?> v1ProviderClass = Class.forName(V1_PROVIDER_CLASS, false, loader);
            Class<?> repoClass = Class.forName(REPO_CLASS, false, loader);

            // getMethod needs an exact parameter-type match: getWrapper must take exactly
            // ServerLevel.
            Method getWrapper = requirePublicStaticMethod(wrapperClass, "getWrapper", ServerLevel.class);
            Method getAbstractDhWorld = requirePublicStaticMethod(sharedApiClass, "getAbstractDhWorld");
            // getLevel is looked up with the level-wrapper interface as its parameter type, and
            // called later with the wrapper checked at 214.
            Method getLevel = requirePublicMethod(dhWorldClass, "getLevel", levelWrapperClass);
            Method getFullDataProvider = requirePublicMethod(dhServerLevelClass, "getFullDataProvider");

            // getDeclaredField finds only fields declared on that exact class, not inherited ones;
            // access is opened just before reading at 243.
            Field dataMigratorField = requireDeclaredField(v2ProviderClass, "dataMigratorV1");
            // getField only finds public fields and also searches superclasses; the declared type
            // is checked against AtomicBoolean at 208.
            Field migrationRunningField = requirePublicField(migratorClass, "migrationThreadRunning");
            Field v1ProviderField = requireDeclaredField(migratorClass, "v1DataSourceProvider");

            Method providerClose = requirePublicMethod(v1ProviderClass, "close");
            Field repoField = requirePublicField(v1ProviderClass, "repo");
            Method repoIsConnected = requirePublicMethod(repoClass, "isConnected");
            Method repoGetConnection = requirePublicMethod(repoClass, "getConnection");
            Field activeConnectionsField = requireDeclaredField(repoClass, "ACTIVE_CONNECTION_STRINGS_BY_REPO");
            // A non-static or non-ConcurrentMap registry is thrown as NoSuchFieldException so it
            // ends in the catch as BLOCKED_SHAPE.
            if (!Modifier.isStatic(activeConnectionsField.getModifiers())
                    || !ConcurrentMap.class.isAssignableFrom(activeConnectionsField.getType())) {
                throw new NoSuchFieldException(REPO_CLASS + ".ACTIVE_CONNECTION_STRINGS_BY_REPO is not a static ConcurrentMap: "
                        + activeConnectionsField.getType().getName());
            }
            // Must come before get(null) at 274, because the field is not required to be public.
            activeConnectionsField.setAccessible(true);
            if (!AtomicBoolean.class.isAssignableFrom(migrationRunningField.getType())) {
                throw new NoSuchFieldException(MIGRATOR_CLASS + ".migrationThreadRunning is not AtomicBoolean: "
                        + migrationRunningField.getType().getName());
            }

            // A null target is passed because getWrapper was verified static.
            Object wrapper = invoke(getWrapper, null, level);
            if (wrapper == null || !levelWrapperClass.isInstance(wrapper)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "DH ServerLevel wrapper missing or wrong type: " + className(wrapper));
            }

            // A null world means DH has no runtime for this server, so there is nothing to close:
            // READY without a lease.
            Object dhWorld = invoke(getAbstractDhWorld, null);
            if (dhWorld == null) {
                return new PrepareResult(State.READY, version, null, "DH world runtime absent");
            }
            if (!dhWorldClass.isInstance(dhWorld)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "DH world is not IDhWorld: " + className(dhWorld));
            }

            Object dhLevel = invoke(getLevel, dhWorld, wrapper);
            // DH has a world, but this level is not among its levels, so READY is returned with no
            // lease.
            if (dhLevel == null) {
                return new PrepareResult(State.READY, version, null, "target level not tracked by DH");
            }
            if (!dhServerLevelClass.isInstance(dhLevel)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target DH level is not AbstractDhServerLevel: " + className(dhLevel));
            }

            Object v2Provider = invoke(getFullDataProvider, dhLevel);
            if (v2Provider == null || !v2ProviderClass.isInstance(v2Provider)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target V2 provider missing or wrong type: " + className(v2Provider));
            }

            // setAccessible is applied on every prepare call, because the Field object is looked
            // up fresh each time.
            dataMigratorField.setAccessible(true);
            Object migrator = dataMigratorField.get(v2Provider);
            if (migrator == null || !migratorClass.isInstance(migrator)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target DataMigratorV1 missing or wrong type: " + className(migrator));
            }
            // The runtime value is checked again at 250, since the declared type check at 208 says
            // nothing about a null value.
            Object rawRunning = migrationRunningField.get(migrator);
            if (!(rawRunning instanceof AtomicBoolean migrationRunning)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "migrationThreadRunning value is not AtomicBoolean");
            }
            // The migration check runs before the V1 provider is read, so a running migration
            // gives WAITING_MIGRATION even if later steps would block.
            if (migrationRunning.get()) {
                return new PrepareResult(State.WAITING_MIGRATION, version, null, "dh_v1_migration_active");
            }

            v1ProviderField.setAccessible(true);
            Object v1Provider = v1ProviderField.get(migrator);
            if (v1Provider == null || !v1ProviderClass.isInstance(v1Provider)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target V1 provider missing or wrong type: " + className(v1Provider));
            }
            // repoField was resolved as public, so no setAccessible is needed to read it.
            Object repo = repoField.get(v1Provider);
            if (repo == null || !repoClass.isInstance(repo)) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target V1 repo missing or wrong type: " + className(repo));
            }

            // Both repo accessors must answer before the lease is captured; the results are discarded.
            readDhIsConnected(repoIsConnected, repo);
            // A throw here, such as a non-Boolean from isConnected or a SQLException from
            // isClosed, is caught below and reported as BLOCKED_SHAPE.
            readJdbcClosed(repoGetConnection, repo);

            // Read with a null target because the field was verified static at 202.
            Object activeRaw = activeConnectionsField.get(null);
            ConcurrentMap<Object, Object> activeConnections = asConcurrentMap(activeRaw);
            // The repo object is the lookup key. A missing entry gives null, which fails the
            // String pattern below.
            Object targetConnectionRaw = activeConnections.get(repo);
            // Only a non-blank String value becomes the lease's target connection string; a
            // non-String value blocks the same way as a missing one.
            if (!(targetConnectionRaw instanceof String targetConnectionString)
                    || targetConnectionString.isBlank()) {
                return new PrepareResult(State.BLOCKED_STATE, version, null,
                        "target V1 repo is not registered with a valid DH connection string");
            }

            // The lease keeps the live registry reference and the resolved accessors, so release
            // needs no further reflection lookups.
            Lease lease = new Lease(
                    dimensionId,
                    v1Provider,
                    repo,
                    providerClose,
                    repoIsConnected,
                    repoGetConnection,
                    repoClass,
                    activeConnections,
                    targetConnectionString
            );
            return new PrepareResult(State.READY, version, lease, "target V1 provider + connection ownership captured");
        } catch (Throwable throwable) {
            // rootMessage reports the innermost cause, such as the missing class name from
            // ClassNotFoundException.
            return new PrepareResult(State.BLOCKED_SHAPE, version, null,
                    "exact 3.2.0-b reflection contract failed: " + rootMessage(throwable));
        }
    }

    /**
     * Closes the captured target V1 provider and reads the repo's connected and
     * JDBC-closed state before and after. If a live peer shares the target
     * connection, or the JDBC connection is still open afterwards, the unload
     * is blocked.
     */
    public static ReleaseResult release(Lease lease) {
        // A null lease covers READY without a lease, and any caller that passes none. It counts as
        // released, with jdbcClosed=true and dhIsConnectedValue=false.
        if (lease == null) {
            return new ReleaseResult(true, true, false, "no target V1 provider was present");
        }
        try {
            // If either read throws, the catch reports released=false before anything has been
            // closed.
            boolean dhBefore = readDhIsConnected(lease.repoIsConnected, lease.repo);
            boolean jdbcClosedBefore = readJdbcClosed(lease.repoGetConnection, lease.repo);
            SolveZo.LOGGER.debug(
                    "WDL DH_COMPAT RELEASE BEFORE dimension={} provider={} repo={} dhIsConnectedValue={} jdbcClosed={}",
                    lease.dimensionId,
                    lease.provider.getClass().getName(),
                    lease.repo.getClass().getName(),
                    dhBefore,
                    jdbcClosedBefore
            );

            // The peer scan runs before the close, so a live peer stops the release with the
            // target provider still open and the registry unchanged.
            StaleScanResult staleScan = sanitizeClosedStalePeers(lease);
            if (!staleScan.safeToContinue()) {
                // The values reported come from before the close, since no close was attempted.
                return new ReleaseResult(false, jdbcClosedBefore, dhBefore, staleScan.detail());
            }

            // A throw from close reaches the catch and yields released=false, jdbcClosed=false.
            invoke(lease.providerClose, lease.provider);

            boolean dhAfter = readDhIsConnected(lease.repoIsConnected, lease.repo);
            boolean jdbcClosedAfter = readJdbcClosed(lease.repoGetConnection, lease.repo);
            SolveZo.LOGGER.debug(
                    "WDL DH_COMPAT RELEASE AFTER dimension={} dhIsConnectedValue={} jdbcClosed={}",
                    lease.dimensionId,
                    dhAfter,
                    jdbcClosedAfter
            );
            // Only the JDBC-closed reading decides the verdict; dhAfter is reported but never
            // checked.
            if (!jdbcClosedAfter) {
                return new ReleaseResult(false, false, dhAfter, "dh_target_connection_still_open");
            }
            return new ReleaseResult(true, true, dhAfter, "target V1 JDBC connection closed");
        } catch (Throwable throwable) {
            // Every field is false on failure, because the state of the connection is not known at
            // that point.
            return new ReleaseResult(false, false, false, "target V1 provider release failed: " + rootMessage(throwable));
        }
    }

    private record StaleScanResult(boolean safeToContinue, String detail) {
    }

    /**
     * Each entry is sorted into one of three outcomes. Entries under another string, and the
     * target repo itself, are skipped. A peer of the wrong type blocks at once. The rest are split
     * by whether their JDBC connection is closed. Removal happens only after the full scan finds
     * no live peer.
     */
    private static StaleScanResult sanitizeClosedStalePeers(Lease lease) throws Exception {
        List<Object> staleClosedPeers = new ArrayList<>();
        List<Object> liveOpenPeers = new ArrayList<>();
        int matching = 0;

        // Iterates over a copied list of the entries, so changes DH makes to the map meanwhile do
        // not disturb the loop.
        for (Map.Entry<Object, Object> entry : new ArrayList<>(lease.activeConnectionsByRepo.entrySet())) {
            // Null values fail the equals check and are skipped.
            if (!lease.targetConnectionString.equals(entry.getValue())) {
                continue;
            }
            Object peerRepo = entry.getKey();
            // Identity comparison, so only the exact captured repo object is skipped, whatever its
            // equals does.
            if (peerRepo == lease.repo) {
                continue;
            }
            matching++;
            if (peerRepo == null || !lease.repoClass.isInstance(peerRepo)) {
                SolveZo.LOGGER.error(
                        "WDL DH_COMPAT STALE_BLOCK dimension={} repo={} reason=matching_repo_wrong_type",
                        lease.dimensionId,
                        repoLabel(peerRepo)
                );
                // Logs the partial counts reached before the early return, so the summary at 388
                // is never reached on this path.
                SolveZo.LOGGER.debug(
                        "WDL DH_COMPAT STALE_SCAN dimension={} targetConnection={} matching={} staleClosed={} liveOpen={}",
                        lease.dimensionId,
                        lease.targetConnectionString,
                        matching,
                        staleClosedPeers.size(),
                        liveOpenPeers.size()
                );
                return new StaleScanResult(false, "dh_target_connection_peer_shape_mismatch");
            }
            // A null connection counts as closed, and an isClosed failure propagates to release's
            // catch.
            boolean peerJdbcClosed = readJdbcClosed(lease.repoGetConnection, peerRepo);
            if (peerJdbcClosed) {
                staleClosedPeers.add(peerRepo);
            } else {
                liveOpenPeers.add(peerRepo);
            }
        }

        SolveZo.LOGGER.debug(
                "WDL DH_COMPAT STALE_SCAN dimension={} targetConnection={} matching={} staleClosed={} liveOpen={}",
                lease.dimensionId,
                lease.targetConnectionString,
                matching,
                staleClosedPeers.size(),
                liveOpenPeers.size()
        );

        // A single live peer blocks the release, and since removal comes after this check, no
        // stale entry is removed in that case.
        if (!liveOpenPeers.isEmpty()) {
            // Per-peer error lines are capped at 16. With 20 live peers, 16 lines are logged, plus
            // one line reporting additionalLiveOpenPeers=4.
            int detailCount = Math.min(liveOpenPeers.size(), 16);
            for (int i = 0; i < detailCount; i++) {
                SolveZo.LOGGER.error(
                        "WDL DH_COMPAT STALE_BLOCK dimension={} repo={} reason=live_open_peer",
                        lease.dimensionId,
                        repoLabel(liveOpenPeers.get(i))
                );
            }
            if (liveOpenPeers.size() > detailCount) {
                SolveZo.LOGGER.error(
                        "WDL DH_COMPAT STALE_BLOCK dimension={} additionalLiveOpenPeers={} reason=live_open_peer",
                        lease.dimensionId,
                        liveOpenPeers.size() - detailCount
                );
            }
            return new StaleScanResult(false, "dh_target_connection_live_peer_present");
        }

        for (Object staleRepo : staleClosedPeers) {
            // The two-argument remove deletes the entry only if it still maps to the target
            // string, so an entry DH re-registered elsewhere is left alone.
            boolean removed = lease.activeConnectionsByRepo.remove(staleRepo, lease.targetConnectionString);
            Object remainingValue = lease.activeConnectionsByRepo.get(staleRepo);
            // A peer counts as gone if it was removed or no longer maps to the target string. For
            // example, if DH dropped it meanwhile, get returns null, remove returns false, and it
            // still counts as gone.
            boolean safelyGone = removed || !lease.targetConnectionString.equals(remainingValue);
            SolveZo.LOGGER.info(
                    "WDL DH_COMPAT STALE_REMOVE dimension={} repo={} result={}",
                    lease.dimensionId,
                    repoLabel(staleRepo),
                    safelyGone ? "REMOVED_OR_REPLACED" : "FAILED"
            );
            if (!safelyGone) {
                // Entries already removed earlier in this loop stay removed when a later one
                // fails.
                return new StaleScanResult(false, "dh_target_connection_stale_remove_failed");
            }
        }
        return new StaleScanResult(true, staleClosedPeers.isEmpty()
                ? "no stale target registrations"
                : "closed stale target registrations removed=" + staleClosedPeers.size());
    }

    /**
     * Any value other than a ConcurrentMap, including null, throws IllegalStateException, which
     * prepare's catch turns into BLOCKED_SHAPE.
     */
    private static ConcurrentMap<Object, Object> asConcurrentMap(Object value) {
        if (value instanceof ConcurrentMap<?, ?> map) {
            @SuppressWarnings("unchecked")
            ConcurrentMap<Object, Object> casted = (ConcurrentMap<Object, Object>) map;
            return casted;
        }
        throw new IllegalStateException("ACTIVE_CONNECTION_STRINGS_BY_REPO value is not ConcurrentMap: " + className(value));
    }

    private static String repoLabel(Object repo) {
        if (repo == null) {
            return "null";
        }
        // Class name plus the identity hash in hex, so log lines can tell apart peer repos of the
        // same class.
        return repo.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(repo));
    }

    /**
     * A null or non-Boolean result throws, and the caller's catch then turns it into a blocked
     * result.
     */
    private static boolean readDhIsConnected(Method method, Object repo) throws Exception {
        Object value = invoke(method, repo);
        if (value instanceof Boolean bool) {
            return bool;
        }
        throw new IllegalStateException("AbstractDhRepo.isConnected() did not return boolean");
    }

    /**
     * A null Connection is treated as closed. Any other non-Connection result throws, and an
     * exception from isClosed propagates.
     */
    private static boolean readJdbcClosed(Method method, Object repo) throws Exception {
        Object value = invoke(method, repo);
        if (value == null) {
            return true;
        }
        if (value instanceof Connection connection) {
            return connection.isClosed();
        }
        throw new IllegalStateException("AbstractDhRepo.getConnection() did not return java.sql.Connection: " + className(value));
    }

    /**
     * getMethod only returns public methods, so what this adds is the static check: an instance
     * method with the same signature is rejected.
     */
    private static Method requirePublicStaticMethod(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        Method method = owner.getMethod(name, params);
        int modifiers = method.getModifiers();
        if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
            return method;
        }
        throw new NoSuchMethodException(owner.getName() + "." + name + " is not public static");
    }

    /**
     * getMethod searches public members, inherited ones included, and an exact parameter match is
     * required.
     */
    private static Method requirePublicMethod(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        Method method = owner.getMethod(name, params);
        if (Modifier.isPublic(method.getModifiers())) {
            return method;
        }
        throw new NoSuchMethodException(owner.getName() + "." + name + " is not public");
    }

    /**
     * Returns the declared field without any modifier check; a missing field throws
     * NoSuchFieldException.
     */
    private static Field requireDeclaredField(Class<?> owner, String name) throws NoSuchFieldException {
        return owner.getDeclaredField(name);
    }

    /**
     * getField also finds inherited public fields, and throws NoSuchFieldException when none
     * matches.
     */
    private static Field requirePublicField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getField(name);
        if (Modifier.isPublic(field.getModifiers())) {
            return field;
        }
        throw new NoSuchFieldException(owner.getName() + "." + name + " is not public");
    }

    /**
     * Unwraps InvocationTargetException so that the catch blocks and rootMessage see DH's own
     * exception. A null cause rethrows the wrapper, and access errors pass through unchanged.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException wrapped) {
            Throwable cause = wrapped.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw wrapped;
        }
    }

    private static String className(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Walks down to the deepest cause. A wrapper around a SQLException reports the SQLException's
     * message, and a blank or null message falls back to the simple class name. "unknown" appears
     * only for a null throwable.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        if (current == null) {
            return "unknown";
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
