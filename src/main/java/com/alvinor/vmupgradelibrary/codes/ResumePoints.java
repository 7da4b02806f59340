package com.alvinor.vmupgradelibrary.codes;

/**
 * The steps of a firmware upgrade, in the order they are passed.
 */
public enum ResumePoints {
    DATA_TRANSFER,
    VALIDATION,
    TRANSFER_COMPLETE,
    IN_PROGRESS,
    COMMIT
}
