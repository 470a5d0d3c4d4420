package com.priralia.moduleCommon.interfaces;

import org.json.JSONObject;

/**
 * Callback through which a module hands its results back to its owner.
 */
public interface ModulesInterface
{
    void receiveData(JSONObject jsonObject);

    void receiveString(String result);
}
