/*
 * Command-line entry point that routes the first argument to signing, signature-config extraction,
 * verification, help or version output, and passes the remaining arguments on unchanged. main
 * handles the help and version flags itself, then processCmd picks the operation and returns a
 * boolean, which main turns into exit status 1 on failure. sign reads the -mode value to choose a
 * SignProvider: remote and localjks build it through a factory and call sign, the two bin modes
 * call signBin, and remoteresign uses ReSignProvider directly.
 */
package com.huawei.signclient.hap.signtool;

import com.huawei.signclient.hap.exception.ReadHelpException;
import com.huawei.signclient.hap.factory.IProviderFactory;
import com.huawei.signclient.hap.factory.LocalJKSSignProviderFactory;
import com.huawei.signclient.hap.factory.RemoteSignProviderFactory;
import com.huawei.signclient.hap.provider.SignProvider;
import com.huawei.signclient.hap.resign.HapSignConfigReader;
import com.huawei.signclient.hap.resign.ReSignProvider;
import com.huawei.signclient.hap.utils.ParamProcessUtil;
import com.huawei.signclient.hap.utils.StringUtils;
import com.huawei.signclient.hap.verify.VerifyHap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HapSignTool {
    private static final Logger LOG = LogManager.getLogger(HapSignTool.class);

    private static final String HAP_SIGN_TOOL_VERSION = "V2.0-2021.08.19";

    /**
     * The mode names below are compared with equalsIgnoreCase in sign, so "Remote" selects the
     * same branch as "remote".
     */
    private static final String REMOTE_RESIGN_MODE = "remoteresign";

    private static final String REMOTE_SIGN_MODE = "remote";

    private static final String LOCAL_JKS_SIGN_MODE = "localjks";

    private static final String LOCAL_JKS_SIGN_BIN_MODE = "binlocaljks";

    private static final String REMOTE_SIGN_BIN_MODE = "binremote";


    /**
     * An empty array, --help or -h prints help, and --version prints the version; both then exit
     * with status 1 and never reach processCmd. Otherwise a false result from processCmd also
     * exits with 1, while success returns normally.
     */
    public static void main(String[] args) throws ReadHelpException, IOException {
        if (args.length == 0 || "--help".equals(args[0]) || "-h".equals(args[0])) {
            help();
            System.exit(1);
        }

        if ("--version".equals(args[0])) {
            version();
            System.exit(1);
        }

        boolean isProcessSuccess = processCmd(args);
        if (!isProcessSuccess) {
            System.exit(1);
        }
    }

    /**
     * Each subcommand receives args without its first element, so {"sign","-mode","remote"} passes
     * {"-mode","remote"} to sign. The result starts as true, so only the sign, getSignConfig and
     * verify cases can turn it false.
     */
    private static boolean processCmd(String[] args) throws ReadHelpException, IOException {
        String cmd = args[0];
        boolean isSignSuccess = true;

        switch (cmd) {
            case "sign": {
                String[] parameters = Arrays.copyOfRange(args, 1, args.length);
                isSignSuccess = sign(parameters);
                break;
            }

            case "getSignConfig": {
                String[] parameters = Arrays.copyOfRange(args, 1, args.length);
                isSignSuccess = getHapSignConfig(parameters);
                break;
            }

            case "verify": {
                String[] parameters = Arrays.copyOfRange(args, 1, args.length);
                isSignSuccess = verify(parameters);
                break;
            }

            case "help":
                help();
                break;

            case "version":
                version();
                break;

            default:
                LOG.error("Unsupported command!");
                break;
        }

        return isSignSuccess;
    }

    /**
     * Reads help.txt from the classpath in a single read sized by available() and logs it as UTF-8
     * text. A missing resource makes requireNonNull throw NullPointerException, which the
     * IOException catch does not wrap, and a short read logs an error without printing the help.
     */
    public static void help() throws ReadHelpException {
        ClassLoader classLoader = HapSignTool.class.getClassLoader();
        if (classLoader == null) {
            throw new ReadHelpException("load hapSignToolClass failed!");
        }

        String page = "help.txt";
        try (InputStream inputStream = classLoader.getResourceAsStream(page)) {
            int fileLength = Objects.requireNonNull(inputStream).available();
            byte[] helpData = new byte[fileLength];
            if (inputStream.read(helpData) != fileLength) {
                LOG.error("Failed to read fully help file!");
                return;
            }

            String helpStr = new String(helpData, StandardCharsets.UTF_8);
            LOG.info(helpStr);
        } catch (IOException e) {
            throw new ReadHelpException("Failed to read " + page + " resource", e);
        }
    }

    public static void version() {
        LOG.info("version: {}", HAP_SIGN_TOOL_VERSION);
    }

    /**
     * Returns false when no mode is given or the mode is unknown. Otherwise it returns the chosen
     * provider's result for the full params array, which still contains the -mode pair.
     */
    public static boolean sign(String[] params) throws IOException {
        String mode = ParamProcessUtil.getParamFromArgs(params, "mode");
        if (StringUtils.isEmpty(mode)) {
            LOG.error("Not find signature mode arguement!");
            return false;
        }

        LOG.info("Sign mode: {}", mode);
        IProviderFactory factory;
        if (mode.equalsIgnoreCase(REMOTE_SIGN_MODE)) {
            factory = new RemoteSignProviderFactory();
        } else if (mode.equalsIgnoreCase(LOCAL_JKS_SIGN_MODE)) {
            factory = new LocalJKSSignProviderFactory();
        } else if (mode.equalsIgnoreCase(LOCAL_JKS_SIGN_BIN_MODE)) {
            // Bin modes return here and call signBin, skipping the shared factory path below.
            SignProvider signProvider = new LocalJKSSignProviderFactory().getSignProvider();
            return signProvider.signBin(params);
        } else if (mode.equalsIgnoreCase(REMOTE_SIGN_BIN_MODE)) {
            SignProvider signProvider = new RemoteSignProviderFactory().getSignProvider();
            return signProvider.signBin(params);
        } else if (mode.equalsIgnoreCase(REMOTE_RESIGN_MODE)) {
            SignProvider signProvider = new ReSignProvider();
            return signProvider.sign(params);
        } else {
            LOG.info("Unsupported sign mode!");
            return false;
        }

        // Only the remote and localjks branches assign factory and reach this point.
        SignProvider signProvider = factory.getSignProvider();
        return signProvider.sign(params);
    }

    public static boolean verify(String[] params) {
        VerifyHap hapVerify = new VerifyHap();

        return hapVerify.verify(params);
    }

    public static boolean getHapSignConfig(String[] params) {
        HapSignConfigReader signConfigGetter = new HapSignConfigReader();

        return signConfigGetter.readSignConfigFromHapToFile(params);
    }
}
