/*
 * Reports licence state and builds a machine code for this host. getLicenseInformation always
 * returns an empty object and uploadLicense always throws, so calculateRemainLicenseDays finds no
 * expireTime and logs that none is installed.
 */
package com.mc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.mc.service.LicenseHandlerService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * No vendor key is installed here to verify a licence file, so every upload is refused and no
 * licence is ever installed.
 */
@Service
public class LicenseHandlerServiceImpl implements LicenseHandlerService {

    private static final Logger log = LoggerFactory.getLogger(LicenseHandlerServiceImpl.class);

    @Override
    public void calculateRemainLicenseDays() {
        String expireTime = getLicenseInformation().getString("expireTime");
        if (expireTime == null) {
            log.info("No licence is installed.");
            return;
        }
        // Only the first ten characters are parsed, as an ISO year-month-day date; a date already
        // past gives a negative count.
        log.info("The licence expires in {} days.",
                ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expireTime.substring(0, 10))));
    }

    @Override
    public String geneGeneratingMachineCode() {
        StringBuilder sb = new StringBuilder();
        try {
            // The code hashes the host name plus, for each interface with a hardware address, its
            // name and the MD5 hex of that address.
            sb.append(InetAddress.getLocalHost().getHostName());
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getHardwareAddress() != null) {
                    sb.append(ni.getName()).append(DigestUtils.md5DigestAsHex(ni.getHardwareAddress()));
                }
            }
        } catch (Exception e) {
            // A failure is logged rather than thrown, and the hash is still taken over whatever
            // was gathered before it.
            log.warn("Reading the host for the machine code failed", e);
        }
        // The result is always 32 uppercase hex characters.
        return DigestUtils.md5DigestAsHex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    @Override
    public Object uploadLicense(MultipartFile licenseFile) throws Exception {
        throw new Exception("The licence cannot be verified: no licence key is installed, so the file was not accepted.");
    }

    @Override
    public JSONObject getLicenseInformation() {
        return new JSONObject();
    }
}
