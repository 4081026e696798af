package de.daltalix.lib;

/**
 * Processing status of consent data read from TCF2.0 CMP data.
 * <br><b>SUCCESS:</b>
 * The data could be read.
 * <br><b>INVALID_PRECONDITION_DATA:</b>
 * The policy version could not be read.
 * <br><b>INVALID_PROCESSING_DATA:</b>
 * A TCF2.0 value could not be read.
 */
enum ProcessingStatus {
    /**
     * Reported for every event while automatic TCF processing is off.
     */
    SUCCESS,
    INVALID_PRECONDITION_DATA,
    INVALID_PROCESSING_DATA
}
