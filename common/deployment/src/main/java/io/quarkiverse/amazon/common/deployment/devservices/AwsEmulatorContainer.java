/*
 * Starts an AWS emulator container for dev services and turns the credentials and CA certificate
 * it generates into local files that SDK clients can use. createContainer either uses a configured
 * image name or lazily builds a local image from a bundled Dockerfile and signing key, and
 * publishes the container port on loopback only. start runs the container, then connect copies the
 * credentials file into a temporary directory, writes a PKCS12 truststore from the CA certificate,
 * and checks the HTTPS health endpoint before exposing a Stack. reload and Attached reuse an
 * already running container, requiring that its running flag and start time are unchanged. close
 * delegates to the parent and then deletes the connection files.
 */
package io.quarkiverse.amazon.common.deployment.devservices;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.Ports;

import io.quarkiverse.amazon.common.deployment.spi.AwsStackContainer;
import io.quarkiverse.amazon.common.runtime.AwsEmulatorDevServicesBuildTimeConfig;
import io.quarkus.devservices.common.StartableContainer;
import io.quarkus.runtime.util.HashUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.microprofile.config.Config;
import org.testcontainers.DockerClientFactory;
import org.testcontainers.containers.ContainerState;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.Wait;
import org.testcontainers.images.builder.ImageFromDockerfile;
import org.testcontainers.utility.DockerImageName;
import org.testcontainers.utility.LazyFuture;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.profiles.Profile;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.utils.AttributeMap;

/**
 * Owns one emulator container and, after a successful start, the Stack whose temporary directory
 * holds that container's connection files.
 */
final class AwsEmulatorContainer extends StartableContainer<GenericContainer<?>>
        implements AwsEmulatorDevServicesProcessor.Connection {

    /**
     * The same number serves as the emulator's listen port, the exposed port and a directory name
     * in the emulator's state path.
     */
    static final int CONTAINER_PORT = 9297;
    /**
     * Evaluates left to right as 2 * 1024 = 2048, then 2048 * 1024 = 2097152, both as int; the
     * final long factor makes 2097152 * 1024L = 2147483648 bytes (2 GiB) without int overflow.
     */
    private static final long MEMORY_LIMIT = 2 * 1024 * 1024 * 1024L;
    private static final String EMULATOR_HOME = "/home/emulator";
    private static final Region REGION = Region.US_EAST_1;
    private static final String CREDENTIALS_FILE = "emulator_credentials";
    private static final String TRUSTSTORE_FILE = "truststore.p12";
    /**
     * Used both when writing and when reading the truststore, and passed to SDK clients through
     * addTransportProperties.
     */
    private static final String TRUSTSTORE_PASSWORD = "changeit";

    private final Config applicationConfig;
    /**
     * Stays null until connect succeeds in start; close and stack() rely on that.
     */
    private Stack stack;

    AwsEmulatorContainer(AwsEmulatorDevServicesBuildTimeConfig config, Map<String, String> environment,
            Config applicationConfig, boolean shared) {
        super(createContainer(config, environment, shared), container -> endpoint(container.getMappedPort(CONTAINER_PORT)));
        this.applicationConfig = applicationConfig;
    }

    private static Ports.Binding portBinding(AwsEmulatorDevServicesBuildTimeConfig config) {
        // Without a configured port only the loopback address is fixed, and Docker chooses the
        // host port.
        if (config.port().isEmpty()) {
            return Ports.Binding.bindIp("127.0.0.1");
        }

        int port = config.port().get();
        // Rejects values such as 0 or 70000 before any container is created.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(
                    "quarkus.aws.devservices.aws-emulator.port must be between 1 and 65535");
        }

        return Ports.Binding.bindIpAndPort("127.0.0.1", port);
    }

    private static String endpoint(int hostPort) {
        return "https://127.0.0.1:" + hostPort;
    }

    private static GenericContainer<?> createContainer(AwsEmulatorDevServicesBuildTimeConfig config,
            Map<String, String> environment, boolean shared) {
        Ports.Binding binding = portBinding(config);
        // A configured image name is used as given; otherwise the LazyFuture resolves the image
        // only when it is first needed, and pulling is disabled because the resolved tag names a
        // locally built image.
        GenericContainer<?> container = config.imageName()
                .<GenericContainer<?>>map(name -> new GenericContainer<>(DockerImageName.parse(name)))
                .orElseGet(() -> new GenericContainer<>(new LazyFuture<>() {
                    @Override
                    protected String resolve() {
                        return resolveOfficialImage(config.buildVersion());
                    }
                }).withImagePullPolicy(ignored -> false));

        AbstractDevServicesAwsStackProcessor.configureHostAccess(container);

        // Only shared containers carry this label, with the configured service name as its value.
        if (shared) {
            container.withLabel(AwsEmulatorDevServicesProcessor.LABEL, config.serviceName());
        }

        return container.withEnv("EMULATOR_TELEMETRY", "off")
                .withEnv(environment)
                .withEnv("HOME", EMULATOR_HOME)
                .withCommand("--bind", "0.0.0.0", "--port", Integer.toString(CONTAINER_PORT), "--auth", "on")
                .withExposedPorts(CONTAINER_PORT)
                .withCreateContainerCmdModifier(command -> command.getHostConfig()
                        .withPortBindings(new PortBinding(binding, ExposedPort.tcp(CONTAINER_PORT)))
                        .withMemory(MEMORY_LIMIT)
                        .withMemorySwap(MEMORY_LIMIT))
                .waitingFor(Wait.forLogMessage(".*emulator server information.*\\n", 1)
                        .withStartupTimeout(Duration.ofMinutes(2)));
    }

    private static String resolveOfficialImage(String version) {
        // The whole string must be three dot-separated digit groups: "1.2.3" passes, while "1.2"
        // or "v1.2.3" are rejected.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            throw new IllegalArgumentException(
                    "quarkus.aws.devservices.aws-emulator.build-version must be an AWS Emulator version in"
                            + " MAJOR.MINOR.PATCH format");
        }

        DockerClientFactory docker = DockerClientFactory.instance();
        String engineArchitecture = docker.getInfo().getArchitecture();
        // Both naming styles the Docker engine may report are mapped to the package architecture
        // name; any other architecture requires an explicit image name.
        String architecture = switch (engineArchitecture) {
            case "amd64", "x86_64" -> "x86_64";
            case "arm64", "aarch64" -> "aarch64";
            default -> throw new IllegalArgumentException(
                    "AWS Emulator provides Linux packages for amd64 and arm64."
                            + " Set quarkus.aws.devservices.aws-emulator.image-name for engine architecture "
                            + engineArchitecture);
        };

        String dockerfile;
        String signingKey;
        // Both resources are read fully as UTF-8 because their text goes into the image tag hash
        // and then into the build context.
        try (InputStream recipe = AwsEmulatorContainer.class.getResourceAsStream("/aws-emulator/Dockerfile");
                InputStream key = AwsEmulatorContainer.class
                        .getResourceAsStream("/aws-emulator/aws-emulator-signing-key.asc")) {
            dockerfile = new String(recipe.readAllBytes(), StandardCharsets.UTF_8);
            signingKey = new String(key.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the AWS Emulator image build resources", e);
        }

        // Include the Dockerfile and the signing key in the image tag.
        String tag = "localhost/quarkus-aws-emulator:" + version + "-" + architecture + "-"
                + HashUtil.sha256(dockerfile + signingKey).substring(0, 16);
        // For example, version 1.2.3 on arm64 yields
        // "localhost/quarkus-aws-emulator:1.2.3-aarch64-" followed by the first 16 characters of
        // the hash, so editing either resource produces a new tag and forces a rebuild.
        try {
            // An image with this tag that already exists is reused without building;
            // NotFoundException means it must be built.
            docker.client().inspectImageCmd(tag).exec();
            return tag;
        } catch (NotFoundException ignored) {
            // Build the image below.
        }

        // The false flag keeps the built image after the run so later starts find it by tag; get()
        // builds it and returns the tag name.
        return new ImageFromDockerfile(tag, false)
                .withFileFromString("Dockerfile", dockerfile)
                .withFileFromString("aws-emulator-signing-key.asc", signingKey)
                .withBuildArg("EMULATOR_VERSION", version)
                .get();
    }

    @Override
    public void start() {
        // On any runtime failure the container is closed so it is stopped and its files removed,
        // and a failure in close is attached as suppressed so the original cause is what gets
        // thrown.
        try {
            super.start();
            stack = connect(getContainer(), URI.create(getConnectionInfo()), applicationConfig);
        } catch (RuntimeException e) {
            try {
                close();
            } catch (RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Copies the connection files into a fresh temporary directory and checks the endpoint with
     * them. The start time read first is compared with a fresh inspection at the end, so files
     * copied from one run of the container are never paired with a different run.
     */
    private static Stack connect(ContainerState container, URI endpoint, Config applicationConfig) {
        Path directory = null;
        try {
            String startedAt = container.getContainerInfo().getState().getStartedAt();
            directory = Files.createTempDirectory("quarkus-aws-emulator-");
            // For example, "/home/emulator/.aws/emulator/9297/", which depends on the HOME value
            // and port set in createContainer.
            String statePath = EMULATOR_HOME + "/.aws/emulator/" + CONTAINER_PORT + "/";
            Path credentials = directory.resolve(CREDENTIALS_FILE);
            container.copyFileFromContainer(statePath + CREDENTIALS_FILE,
                    input -> Files.copy(input, credentials));
            writeTrustStore(container, statePath + "ca.pem", directory.resolve(TRUSTSTORE_FILE));

            Stack stack = new Stack(endpoint, directory, startedAt, applicationConfig);
            // The health check uses the truststore just written, so a wrong certificate fails here
            // rather than in application clients.
            verifyHealth(stack);
            InspectContainerResponse.ContainerState state = container.getCurrentContainerInfo().getState();
            // getCurrentContainerInfo inspects the container again, unlike getContainerInfo used
            // above.
            if (!Boolean.TRUE.equals(state.getRunning()) || !Objects.equals(startedAt, state.getStartedAt())) {
                throw new IllegalStateException("AWS Emulator changed state while loading its connection files");
            }
            return stack;
        } catch (Exception e) {
            // The exception is wrapped below, so the thread's interrupt flag is restored to keep
            // the interruption visible.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            // The directory is still null when inspection or directory creation failed, leaving
            // nothing to delete.
            if (directory != null) {
                try {
                    deleteConnectionFiles(directory);
                } catch (RuntimeException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }

            throw new IllegalStateException(
                    "Unable to load connection files for AWS Emulator Dev Services and verify its local HTTPS endpoint",
                    e);
        }
    }

    /** Restores missing connection files from the running container. */
    static Stack reload(URI endpoint, Path directory, String containerId, String startedAt, Config applicationConfig) {
        if (Files.notExists(directory.resolve(CREDENTIALS_FILE)) || Files.notExists(directory.resolve(TRUSTSTORE_FILE))) {
            InspectContainerResponse info = DockerClientFactory.lazyClient().inspectContainerCmd(containerId).exec();
            if (!Boolean.TRUE.equals(info.getState().getRunning())
                    || !startedAt.equals(info.getState().getStartedAt())) {
                throw new IllegalStateException("AWS Emulator changed state before its connection files could be restored");
            }

            // connect writes into a new temporary directory and checks the running state and start
            // time once more; the endpoint's port is the host port Attached uses to build its
            // connection info.
            Stack restored = connect(new Attached(info, endpoint.getPort(), applicationConfig), endpoint, applicationConfig);
            try {
                // A missing target directory is replaced by moving the whole restored directory;
                // otherwise each file is moved in and replaces any copy still present.
                if (Files.notExists(directory)) {
                    Files.move(restored.directory(), directory, StandardCopyOption.ATOMIC_MOVE);
                } else {
                    for (String file : List.of(CREDENTIALS_FILE, TRUSTSTORE_FILE)) {
                        Files.move(restored.directory().resolve(file), directory.resolve(file),
                                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to restore the AWS Emulator connection files", e);
            } finally {
                // After a whole-directory move the restored path no longer exists, so this
                // deletion only removes leftovers from the per-file branch or a failed move.
                deleteConnectionFiles(restored.directory());
            }
        }

        // The new Stack reads the credentials from the target directory, so a restore that left it
        // incomplete fails here.
        return new Stack(endpoint, directory, startedAt, applicationConfig);
    }

    private static void writeTrustStore(ContainerState container, String certificatePath, Path path)
            throws IOException, GeneralSecurityException {
        Certificate certificate = container.copyFileFromContainer(certificatePath,
                input -> CertificateFactory.getInstance("X.509").generateCertificate(input));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input initializes an empty keystore, which then holds the single
        // emulator CA entry.
        store.load(null, null);
        store.setCertificateEntry("aws-emulator", certificate);

        try (OutputStream output = Files.newOutputStream(path)) {
            store.store(output, TRUSTSTORE_PASSWORD.toCharArray());
        }
    }

    private static void verifyHealth(Stack started) throws Exception {
        // Check the HTTPS endpoint with the generated certificate.
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the emulator's truststore is trusted here, so the request succeeds only if the
        // server presents a certificate issued by that CA.
        context.init(null, started.trustManagers(), null);
        try (HttpClient client = HttpClient.newBuilder()
                .sslContext(context)
                .connectTimeout(Duration.ofSeconds(5))
                .build()) {
            HttpRequest request = HttpRequest.newBuilder(started.getEndpoint().resolve("/__admin/health"))
                    .timeout(Duration.ofSeconds(10))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The body is trimmed before comparison, so "ok\n" passes, while any status other than
            // 200 fails.
            if (response.statusCode() != 200 || !response.body().strip().equals("ok")) {
                throw new IllegalStateException("AWS Emulator health check returned HTTP " + response.statusCode());
            }
        }
    }

    @Override
    public Stack stack() {
        return stack;
    }

    @Override
    public void close() {
        // The finally block deletes the connection files even when closing the container throws.
        try {
            super.close();
        } finally {
            if (stack != null) {
                deleteConnectionFiles(stack.directory());
            }
        }
    }

    /**
     * Files are deleted before the directory because deleting a directory that still has entries
     * fails; each step is skipped when the path is already gone.
     */
    private static void deleteConnectionFiles(Path directory) {
        try {
            Files.deleteIfExists(directory.resolve(CREDENTIALS_FILE));
            Files.deleteIfExists(directory.resolve(TRUSTSTORE_FILE));
            Files.deleteIfExists(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to remove AWS Emulator connection files", e);
        }
    }

    /** Container state built from the inspection of an already running emulator. */
    static final class Attached implements ContainerState, AwsEmulatorDevServicesProcessor.Connection {

        private final InspectContainerResponse info;
        private final String endpoint;
        private final Config applicationConfig;
        private Stack stack;

        Attached(InspectContainerResponse info, int hostPort, Config applicationConfig) {
            this.info = info;
            this.endpoint = endpoint(hostPort);
            this.applicationConfig = applicationConfig;
        }

        @Override
        public InspectContainerResponse getContainerInfo() {
            return info;
        }

        @Override
        public String getContainerId() {
            // ContainerState's default methods that connect uses, such as copying files and
            // inspecting current state, look the container up by this id.
            return info.getId();
        }

        public List<Integer> getExposedPorts() {
            return List.of(CONTAINER_PORT);
        }

        @Override
        public String getConnectionInfo() {
            return endpoint;
        }

        /**
         * Starts nothing; it only copies and checks the connection files of the running emulator.
         */
        public void start() {
            stack = connect(this, URI.create(endpoint), applicationConfig);
        }

        @Override
        public Stack stack() {
            return stack;
        }

        /**
         * Deletes the copied connection files only; the inspected container is left running.
         */
        public void close() {
            if (stack != null) {
                deleteConnectionFiles(stack.directory());
            }
        }
    }

    /**
     * Exposes the endpoint, fixed region, emulator credentials and truststore to SDK clients and
     * configuration.
     */
    static final class Stack implements AwsStackContainer {

        private final URI endpoint;
        private final Path directory;
        private final String startedAt;
        private final AwsBasicCredentials credentials;
        private final Config applicationConfig;

        private Stack(URI endpoint, Path directory, String startedAt, Config applicationConfig) {
            this.endpoint = endpoint;
            this.directory = directory;
            this.startedAt = startedAt;
            this.applicationConfig = applicationConfig;
            // The credentials file must contain a default profile; a missing profile or unreadable
            // file becomes an IllegalStateException.
            try {
                Profile profile = ProfileFile.builder()
                        .type(ProfileFile.Type.CREDENTIALS)
                        .content(directory.resolve(CREDENTIALS_FILE))
                        .build()
                        .profile("default")
                        .orElseThrow();
                credentials = AwsBasicCredentials.create(
                        profile.properties().get("aws_access_key_id"),
                        profile.properties().get("aws_secret_access_key"));
            } catch (RuntimeException e) {
                throw new IllegalStateException("Unable to load credentials generated by AWS Emulator", e);
            }
        }

        public URI getEndpoint() {
            return endpoint;
        }

        Path directory() {
            return directory;
        }

        String startedAt() {
            return startedAt;
        }

        /**
         * Always us-east-1, whatever the emulator was started with.
         */
        public String getRegion() {
            return REGION.id();
        }

        public String getAccessKey() {
            return credentials.accessKeyId();
        }

        public String getSecretKey() {
            return credentials.secretAccessKey();
        }

        public Map<String, String> sdkProperties() {
            // Disabling host prefix injection keeps the SDK from prepending labels to the host
            // name, so requests stay addressed to 127.0.0.1.
            return Map.of("advanced.disable-host-prefix-injection", "true");
        }

        /**
         * For each of the sync and async clients, the four truststore keys are added only when the
         * application has not set the provider type itself; with prefix "quarkus.s3" the first key
         * is "quarkus.s3.sync-client.tls-trust-managers-provider.type".
         */
        public void addTransportProperties(Map<String, String> properties, String prefix) {
            for (String transport : List.of("sync-client", "async-client")) {
                String suffix = "." + transport + ".tls-trust-managers-provider";
                String target = prefix + suffix;
                if (applicationConfig.getOptionalValue(target + ".type", String.class).isEmpty()) {
                    properties.put(target + ".type", "file-store");
                    properties.put(target + ".file-store.type", "PKCS12");
                    properties.put(target + ".file-store.path", directory.resolve(TRUSTSTORE_FILE).toString());
                    properties.put(target + ".file-store.password", TRUSTSTORE_PASSWORD);
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends AwsClientBuilder<B, ?>> B configure(B builder) {
            // The builder's current override configuration is copied so its other options survive,
            // with host prefix injection disabled for the same reason as in sdkProperties.
            ClientOverrideConfiguration.Builder overrides = builder.overrideConfiguration().toBuilder()
                    .putAdvancedOption(SdkAdvancedClientOption.DISABLE_HOST_PREFIX_INJECTION, true);
            return AwsStackContainer.super.configure(builder).overrideConfiguration(overrides.build());
        }

        /**
         * Wraps the builder so the HTTP client it builds trusts the emulator's CA.
         */
        public SdkHttpClient.Builder<?> provisioningHttpClient(SdkHttpClient.Builder<?> builder) {
            return new ProvisioningHttpClient(builder, this);
        }

        private TrustManager[] trustManagers() {
            // The truststore is read from disk on every call, so the files must still exist when a
            // client asks for trust managers.
            try (InputStream input = Files.newInputStream(directory.resolve(TRUSTSTORE_FILE))) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(input, TRUSTSTORE_PASSWORD.toCharArray());
                // An empty store would give trust managers that accept no server, so it is
                // rejected up front.
                if (store.size() == 0) {
                    throw new IllegalStateException("AWS Emulator generated an empty TLS truststore");
                }

                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                return factory.getTrustManagers();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Unable to load the TLS truststore generated by AWS Emulator", e);
            }
        }

        private record ProvisioningHttpClient(SdkHttpClient.Builder<?> transport, Stack stack)
                implements SdkHttpClient.Builder<ProvisioningHttpClient> {
            @Override
            public SdkHttpClient buildWithDefaults(AttributeMap defaults) {
                // Copies the defaults and overrides only the trust managers provider, which calls
                // trustManagers each time the client requests them.
                return transport.buildWithDefaults(defaults.toBuilder()
                        .put(SdkHttpConfigurationOption.TLS_TRUST_MANAGERS_PROVIDER,
                                stack::trustManagers)
                        .build());
            }
        }
    }
}
