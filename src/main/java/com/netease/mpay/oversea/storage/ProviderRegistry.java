/*
 * Hands out one lazily built storage provider per kind, each constructed from the registry's
 * Context and app id and cached so that later calls return the same instance. Callers use the
 * typed getters, which route through a shared lookup that creates the provider on first request
 * and casts it back to its concrete class. Every provider is held under the common CipherBase
 * type.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.storage.HostProvider;
import com.netease.mpay.oversea.storage.LoginProvider;
import com.netease.mpay.oversea.storage.ReceiptProvider;
import com.netease.mpay.oversea.storage.RoleProvider;
import com.netease.mpay.oversea.storage.SdkConfigProvider;
import com.netease.mpay.oversea.storage.preference.CipherBase;

import java.util.HashMap;

public class ProviderRegistry {
    /**
     * Keys for the provider cache; createProvider maps each constant to exactly one provider
     * class.
     */
    private enum ProviderType {
        DEVICE, LOGIN, ROLE, RECEIPT, HOST, SDK_CONFIG;
    }

    private Context context;
    private String appId;
    /**
     * Filled lazily by getProvider and holds at most one entry per ProviderType for the life of
     * this registry.
     */
    private HashMap<ProviderType, CipherBase> providers;

    public ProviderRegistry(Context ctx, String appId) {
        context = ctx;
        this.appId = appId;
        providers = new HashMap<ProviderType, CipherBase>();
    }

    /**
     * The first call for a type builds and stores the provider and later calls return the stored
     * one, so every getter for the same type shares one instance and its state.
     */
    private CipherBase getProvider(ProviderType type) {
        if (!providers.containsKey(type)) {
            providers.put(type, createProvider(type));
        }
        return providers.get(type);
    }

    private CipherBase createProvider(ProviderType type) {
        switch (type) {
            case LOGIN:
                return new LoginProvider(context, appId);
            case ROLE:
                return new RoleProvider(context, appId);
            case DEVICE:
                return new DeviceProvider(context, appId);
            case RECEIPT:
                return new ReceiptProvider(context, appId);
            case HOST:
                return new HostProvider(context, appId);
            case SDK_CONFIG:
                return new SdkConfigProvider(context, appId);
        }
        return null;
    }

    public LoginProvider getLoginProvider() {
        return (LoginProvider) getProvider(ProviderType.LOGIN);
    }

    public DeviceProvider getDeviceProvider() {
        return (DeviceProvider) getProvider(ProviderType.DEVICE);
    }

    public RoleProvider getRoleProvider() {
        return (RoleProvider) getProvider(ProviderType.ROLE);
    }

    public ReceiptProvider getReceiptProvider() {
        return (ReceiptProvider) getProvider(ProviderType.RECEIPT);
    }

    public HostProvider getHostProvider() {
        return (HostProvider) getProvider(ProviderType.HOST);
    }

    public SdkConfigProvider getSdkConfigProvider() {
        return (SdkConfigProvider) getProvider(ProviderType.SDK_CONFIG);
    }
}
