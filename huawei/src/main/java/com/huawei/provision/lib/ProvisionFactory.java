package com.huawei.provision.lib;

/**
 * ProvisionFactory for getting which provider should be used for generate or verify.
 */
public class ProvisionFactory {
    /**
     * Provider ids are matched exactly and case-sensitively by the string switches below.
     */
    public static final String PROVIDER_SUN = "SUN";
    public static final String PROVIDER_BC = "BC";

    /**
     * Method to get specified generator.
     *
     * @param providerId id of provider in String:
     *         SUN - using implementation of sun provider
     *         BC -  using implementation of BouncyCastle provider
     * @return IProvisionGenerator subclass instance, {@link IProvisionGenerator} for methods of generating
     * @throws ProvisionGenerationException exception
     */
    public static IProvisionGenerator getProvisionGenerator(String providerId) throws ProvisionGenerationException {
        // A null id makes the switch throw NullPointerException instead of the checked exception.
        // Any other unknown id raises ProvisionGenerationException. Each call returns a new
        // instance.
        switch (providerId) {
            case PROVIDER_BC:
                return new ProvisionGeneratorBcImpl();
            case PROVIDER_SUN:
                return new ProvisionGeneratorSunImpl();
            default:
                throw new ProvisionGenerationException("Not support generator provider: " + providerId);
        }
    }

    /**
     * Method to get specified verifier.
     *
     * @param providerId id of provider in String:
     *         SUN - using implementation of sun provider
     *         BC -  using implementation of BouncyCastle provider
     * @return IProvisionVerifier subclass instance, {@link IProvisionVerifier} for methods of verify
     * @throws ProvisionVerifyException exception
     */
    public static IProvisionVerifier getProvisionVerifier(String providerId) throws ProvisionVerifyException {
        // Same matching rules as the generator lookup; an unknown id raises
        // ProvisionVerifyException.
        switch (providerId) {
            case PROVIDER_SUN:
                return new ProvisionVerifierSunImpl();
            case PROVIDER_BC:
                return new ProvisionVerifierBcImpl();
            default:
                throw new ProvisionVerifyException("Not support verifier provider: " + providerId);
        }
    }
}
