/*
 * Checks that the client built by CSBaseNetController.getUnsafeOkHttpClientBuilder can make a
 * normal request to the server named by the calvotro.server property. It also checks that the same
 * client fails the TLS handshake with a local server that presents a freshly generated self-signed
 * certificate. That keystore is made with the JDK's keytool, served on an ephemeral port, and
 * deleted afterwards.
 */
package com.calvotro.clover_app;

import com.calvotro.clover_app.net.CSBaseNetController;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** CSBaseNetController.getUnsafeOkHttpClientBuilder: a working client that still checks certificate chains. */
public class CheckedClientTest {
    @Test
    public void clientReachesTheServerButRefusesAnUntrustedCertificate() throws Exception {
        OkHttpClient client = CSBaseNetController.getUnsafeOkHttpClientBuilder().build();
        String url = System.getProperty("calvotro.server") + "/app/jewel_android/feedback";
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
        }

        // A TLS server for "localhost" whose self-signed certificate no trust store holds.
        File store = File.createTempFile("untrusted", ".p12");
        // keytool is given a path with no file behind it, so it creates a new keystore there.
        store.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // Exit code 0 means the key pair was written; the SAN matches localhost, so only the trust
        // check can fail the handshake, not the hostname.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side only needs its key; default trust managers and randomness are used.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back with getLocalPort.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Reading one byte drives the server side of the handshake; errors are ignored
                    // because the client aborts it.
                    socket.getInputStream().read();
                } catch (Exception ignored) {
                }
            }).start();
            client.newCall(new Request.Builder().url("https://localhost:" + server.getLocalPort() + "/").build()).execute();
            // Reached only if the request completed over the untrusted connection.
            fail("an untrusted certificate was accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            // Deletes the keystore whether or not the handshake failed.
            store.delete();
        }
    }
}
