/*
 * Builds a three-axis k-d tree over the L, a, b points of the given fandecks and writes it, with
 * its headers, into a byte buffer. GenerateTree copies every colour into a record array, publishes
 * that array as globalNodeArray and calls kdtree. kdtree merge-sorts a range on one axis, makes
 * the median record a node, and recurses on both sides, cycling through axes 0, 1 and 2. Child
 * links are indices into the same array, and numRecords means "no child".
 * CalculateBinaryBufferSize sizes a buffer for the same layout: a 768-byte header area followed by
 * the records.
 */
package com.smart.android.smartcolor.canran;

/**
 * Builds a KD-tree of fandeck colours and serializes it into a binary buffer.
 */


class KDTreeGenerator {

    /**
     * merge, sort and kdtree take only indices and work on this array, so GenerateTree assigns it
     * before building and calls must not overlap.
     */
    static StorageStructures.storageKDTreeRecord[] globalNodeArray;

    static void copyNode(StorageStructures.storageKDTreeRecord dest, StorageStructures.storageKDTreeRecord src) {
        dest.setAsCopyOf(src);
    }

    /**
     * Merges the sorted ranges first..mid and mid+1..last by point[dimension] through a temporary
     * array, then copies the result back. On equal values the first half wins, so the sort is
     * stable.
     */
    static void merge(int first, int mid, int last, int dimension) {
        int firstend;
        int firstAux;
        int lastAux;
        int next = 0;


        StorageStructures.storageKDTreeRecord[] tempArray = (StorageStructures.storageKDTreeRecord[]) Utils.allocateArray(StorageStructures.storageKDTreeRecord.class, last - first + 1);
        firstend = mid;
        firstAux = first;
        lastAux = mid + 1;

        while ((firstAux <= firstend) && (lastAux <= last)) {

            if (globalNodeArray[firstAux].point[dimension] > globalNodeArray[lastAux].point[dimension]) {
                copyNode(tempArray[next], globalNodeArray[lastAux]);
                lastAux = lastAux + 1;
            } else {
                copyNode(tempArray[next], globalNodeArray[firstAux]);
                firstAux = firstAux + 1;
            }
            next = next + 1;
        }

        if (firstAux > firstend) {
            while (lastAux <= last) {
                // Append 2nd half
                copyNode(tempArray[next], globalNodeArray[lastAux]);
                lastAux = lastAux + 1;
                next = next + 1;
            }
        } else {
            // Append 1st half
            while (firstAux <= firstend) {
                copyNode(tempArray[next], globalNodeArray[firstAux]);
                firstAux = firstAux + 1;
                next = next + 1;
            }
        }

        for (firstAux = first; firstAux <= last; firstAux++) {
            copyNode(globalNodeArray[firstAux], tempArray[firstAux - first]);
        }
    }


    /**
     * Top-down merge sort of the inclusive range lower..upper; a one-element range is left as it
     * is.
     */
    static void sort(short lower, short upper, byte dim) {
        short middle;

        if (lower != upper) {
            middle = (short) ((lower + upper) / 2);
            sort(lower, middle, dim);
            sort((short) (middle + 1), upper, dim);
            merge(lower, middle, upper, dim);
        }
    }

    /**
     * Returns the index of the subtree root, taking the median rounded up: for 0..4 the root is 2,
     * and for 0..1 it is 1, which leaves an empty right range. Both links start as rightHand and
     * are replaced only when that side has records.
     */
    static short kdtree(short lower, short upper, byte dim, short rightHand) {
        short leftHand;

        sort(lower, upper, dim);
        leftHand = (short) ((lower + upper + 1) / 2);
        globalNodeArray[leftHand].dim = dim;
        globalNodeArray[leftHand].leftIndex = rightHand;
        globalNodeArray[leftHand].rightIndex = rightHand;

        if (lower < upper) {

            // Child ranges lie strictly on either side of the median, so sorting them on the next
            // axis never moves a record that is already a node.
            globalNodeArray[leftHand].leftIndex = kdtree(lower, (short) (leftHand - 1), (byte) ((dim + 1) % 3), rightHand);

            if (lower < upper - 1)
                globalNodeArray[leftHand].rightIndex = kdtree((short) (leftHand + 1), upper, (byte) ((dim + 1) % 3), rightHand);
        }
        return leftHand;
    }

    /**
     * The checksum field is zeroed first so its old value does not affect the sum. Bytes are added
     * with byte wraparound and the total is XORed with 0xA5; for example, a sum of 0x10 gives
     * 0xB5.
     */
    static byte CalculateChecksum(StorageStructures.storageKDTreeRecord record) {
        byte cksum = 0;
        int i;
        record.checksum = 0;

        byte[] buffer = record.getBytes();

        for (i = 0; i < StorageStructures.storageKDTreeRecord.sizeof(); i++) {
            cksum += buffer[i];
        }

        cksum = (byte) (cksum ^ 0xA5);

        return cksum;
    }


    /**
     * Rounds 768 plus the record bytes up to a multiple of 256, adding a full 256 when the size is
     * already aligned. With 40-byte records and 10 colours, 1168 becomes 1280; with no colours,
     * 768 becomes 1024.
     */
    static int CalculateBinaryBufferSize(StorageStructures.FandeckLocal[] fandecks, byte numberOfFandecks) {
        short totalRecords = 0;
        byte i;

        for (i = 0; i < numberOfFandecks; i++) {
            totalRecords += fandecks[i].numColors;
        }
        int binaryFileSize = 768 + ((totalRecords) * StorageStructures.storageKDTreeRecord.sizeof());
        return binaryFileSize + 256 - (binaryFileSize % 256);


    }

    static void GenerateTree(StorageStructures.FandeckLocal[] fandecks, byte numberOfFandecks, byte date[], byte[] pBuf, int bufferSize) {
        byte[] buffer;
        int size;
        int byteOffset = 0;
        short numRecords = 0;
        byte i;
        short j, k;
        StorageStructures.storageAggregateHeaderHeader aggregateheader = new StorageStructures.storageAggregateHeaderHeader();

        StorageStructures.storageKDTreeRecord[] nodeArray;
        StorageStructures.storageFandeckdHeader[] fandeckHeaders;

        // Bytes not written below, including the gap before offset 768 and the tail, stay 0xFF.
        Utils.memset(pBuf, (byte) 0xFF);


        for (i = 0; i < numberOfFandecks; i++) {
            numRecords += fandecks[i].numColors;
        }

        fandeckHeaders = (StorageStructures.storageFandeckdHeader[]) Utils.allocateArray(StorageStructures.storageFandeckdHeader.class, numberOfFandecks);
        nodeArray = (StorageStructures.storageKDTreeRecord[]) Utils.allocateArray(StorageStructures.storageKDTreeRecord.class, numRecords);

        for (i = 0, k = 0; i < numberOfFandecks; i++) {
            Utils.memcpy(fandeckHeaders[i].libraryName, fandecks[i].libName, 10);
            Utils.memcpy(fandeckHeaders[i].uniqueID, fandecks[i].GUID, 40);

            fandeckHeaders[i].internalId = i;
            fandeckHeaders[i].fandeckversion = fandecks[i].version;
            for (j = 0; j < fandecks[i].numColors; j++, k++) {
                nodeArray[k].checksum = 0;
                nodeArray[k].dim = 0;
                nodeArray[k].fandeckId = fandeckHeaders[i].internalId;
                // Placeholders only; kdtree overwrites both links on every record.
                nodeArray[k].leftIndex = fandecks[i].numColors;
                Utils.memcpy(nodeArray[k].name, fandecks[i].fandeckColors[j].name, 11);
                nodeArray[k].point[0] = fandecks[i].fandeckColors[j].L;
                nodeArray[k].point[1] = fandecks[i].fandeckColors[j].a;
                nodeArray[k].point[2] = fandecks[i].fandeckColors[j].b;
                nodeArray[k].reserved = 0;
                nodeArray[k].rightIndex = fandecks[i].numColors;
            }
        }


        Utils.memcpy(aggregateheader.creationDate, date, 10);
        aggregateheader.fandeckHeaderSize = (byte) StorageStructures.storageFandeckdHeader.sizeof();
        aggregateheader.fileversion = 1;


        Utils.memcpy(aggregateheader.illuminant, "D65/10".getBytes(), 10);
        aggregateheader.numberOfFandecks = numberOfFandecks;

        aggregateheader.numberOfRecords = numRecords;
        aggregateheader.recordSize = (byte) StorageStructures.storageKDTreeRecord.sizeof();

        globalNodeArray = nodeArray;
        // The returned root index, numRecords / 2 (for example 2 for 5 records), is not stored. At
        // least one record is needed.
        kdtree((short) 0, (short) (numRecords - 1), (byte) 0, numRecords);


        buffer = aggregateheader.getBytes();
        size = StorageStructures.storageAggregateHeaderHeader.sizeof();
        System.arraycopy(buffer, 0, pBuf, byteOffset, size);
        byteOffset = byteOffset + size;

        // The aggregate header and all fandeck headers must fit within the first 768 bytes,
        // because records are written from that offset regardless.
        for (i = 0; i < numberOfFandecks; i++) {
            buffer = fandeckHeaders[i].getBytes();
            size = StorageStructures.storageFandeckdHeader.sizeof();
            System.arraycopy(buffer, 0, pBuf, byteOffset, size);
            byteOffset = byteOffset + size;
        }

        // tree records start at a fixed offset after the headers
        byteOffset = 768;
        for (k = 0; k < numRecords; k++) {
            // Checksums are taken only now, after kdtree has finished changing the records.
            nodeArray[k].checksum = CalculateChecksum(nodeArray[k]);
            buffer = nodeArray[k].getBytes();
            size = StorageStructures.storageKDTreeRecord.sizeof();
            System.arraycopy(buffer, 0, pBuf, byteOffset, size);
            byteOffset = byteOffset + size;
        }
    }
}
