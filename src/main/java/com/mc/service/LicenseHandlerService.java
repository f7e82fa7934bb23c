/*
 * Declares license handling: computing the remaining days, generating a machine code, uploading a
 * license file, and reading license details as JSON.
 */
package com.mc.service;

import com.alibaba.fastjson2.JSONObject;

import org.springframework.web.multipart.MultipartFile;

public interface LicenseHandlerService {
    void calculateRemainLicenseDays();

    /**
     * 1. 生成机器码.
     */
    String geneGeneratingMachineCode();

    /**
     * 2. 上传license文件信息
     *
     * @param licenseFile license文件
     */
    Object uploadLicense(MultipartFile licenseFile) throws Exception;

    /**
     * 3. 获取license信息
     */
    JSONObject getLicenseInformation();

}
