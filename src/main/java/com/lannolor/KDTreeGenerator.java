/*
 * Builds a binary color-lookup image. GenerateTree flattens every fandeck's colors into one record
 * array and turns it in place into a k-d tree over L, a and b. It then writes headers and
 * checksummed records into the caller's buffer. kdtree builds each subtree by merge sorting its
 * range along the current axis with sort and merge, then linking the median to the medians of the
 * two halves. These three methods work only on the static globalNodeArray, so it must point at the
 * record array before kdtree runs. CalculateBinaryBufferSize sizes a buffer for the same 768-byte
 * header area followed by records.
 */
package com.lannolor;

class KDTreeGenerator {
    /**
     * Sorting moves record contents between the existing objects through setAsCopyOf rather than
     * swapping references.
     */
    static StorageStructures.storageKDTreeRecord[] globalNodeArray;

    static void copyNode(StorageStructures.storageKDTreeRecord to, StorageStructures.storageKDTreeRecord from) {
        to.setAsCopyOf(from);

    }

    // merges the sorted ranges [start, mid] and [mid + 1, right] along the given dimension
    static void merge(int start, int mid, int right, int dim) {
        // Bounds are inclusive, so merging 0..1 with 2..4 gives count 5; result holds the merged
        // run until it is copied back.
        int count = right - start + 1;

        int first = start;
        int second = mid + 1;

        StorageStructures.storageKDTreeRecord result[] = Utils.allocateArray(StorageStructures.storageKDTreeRecord.class, count);

        int nodeOut = 0;
        // Ties take the left-half node, so nodes with equal coordinates keep their order and the
        // sort is stable.
        while (first <= mid && second <= right) {
            // take the node with the smaller coordinate in this dimension
            if (globalNodeArray[first].point[dim] > globalNodeArray[second].point[dim])
                copyNode(result[nodeOut], globalNodeArray[second++]);
            else
                copyNode(result[nodeOut], globalNodeArray[first++]);
            ++nodeOut;
        }
        // move the remaining nodes
        if (first > mid) {
            while (second <= right) {
                copyNode(result[nodeOut++], globalNodeArray[second++]);
            }
        } else
            while (first <= mid) {
                copyNode(result[nodeOut++], globalNodeArray[first++]);
        }


        //copy results back over globals
            for (int i = 0; i < count; i++)
                copyNode(globalNodeArray[start + i], result[i]);

    }

    /**
     * Top-down merge sort of the inclusive range start..end along axis dim, where a one-element
     * range is already sorted; for 0..4 it splits at 2 into 0..2 and 3..4.
     */
    static void sort(short start, short end, byte dim) {
        int i = start;
        int j = end;

        if (i != j) {
            int index = ((i + j) / 2);
            sort(start, (short) index, dim);
            sort((short) (index + 1), end, dim);
            merge(start, index, end, dim);
        }
    }

    /**
     * Builds the subtree for the inclusive range point1..point2 and returns its root index. The
     * range is sorted on axis level and the upper median becomes the root, e.g. 3 for 0..5 and 1
     * for 0..1. The axis then cycles 0, 1, 2 for the children. Child links default to the
     * leftIndex argument, which is passed down unchanged as the no-child marker.
     */
    static short kdtree(short point1, short point2, byte level, short leftIndex) {
        sort(point1, point2, level);
        short median = (short) ((point1 + point2 + 1) / 2);
        globalNodeArray[median].dim = level;
        globalNodeArray[median].leftIndex = leftIndex;
        globalNodeArray[median].rightIndex = leftIndex;
        // A left child exists whenever the range has two or more nodes. A right child needs three
        // or more, since with two the upper median is already the last node.
        if (point1 < point2) {
            globalNodeArray[median].leftIndex = kdtree(point1, (short) (median - 1), (byte) ((level + 1) % 3), leftIndex);
            if (point1 < point2 - 1) {
                globalNodeArray[median].rightIndex = kdtree((short) (median + 1), point2, (byte) ((level + 1) % 3), leftIndex);
            }
        }
        return median;

    }

    /**
     * Zeroes the checksum field first so it does not count towards itself, then sums the record's
     * bytes with byte wraparound and XORs the total with a fixed constant.
     */
    static byte CalculateChecksum(StorageStructures.storageKDTreeRecord buffer) {
        byte checksum = 0;


        buffer.checksum = 0;
        byte[] bytes = buffer.getBytes();

        byte size = (byte) StorageStructures.storageKDTreeRecord.sizeof();
        for (byte i = 0; i < size; i++)
            checksum += bytes[i];
        checksum ^= 0xFFFFFFA5;
        return checksum;
    }

    /**
     * Reserves 768 bytes for headers, adds every record, then pads past the next 256 boundary:
     * 1000 bytes gives 1000 % 256 = 232, plus 24 makes 1024, and a total already on a boundary
     * gains a full 256.
     */
    static int CalculateBinaryBufferSize(StorageStructures.FandeckLocal[] locals, byte numberFandecks) {
        short totalRecords = 0;
        for (int i = 0; i < numberFandecks; i ++){
            totalRecords += locals[i].numColors;
        }
        int totalSize = 256*3;
        totalSize += totalRecords * StorageStructures.storageKDTreeRecord.sizeof();
        int foo = totalSize % 256;
        foo = 256 - foo;
        totalSize += foo;
        return totalSize;
    }

    /**
     * Fills buffer with 0xFF so unwritten bytes read as 0xFF, then writes the aggregate header at
     * 0, the fandeck headers right after it, and the records from offset 768.
     */
    static void GenerateTree(StorageStructures.FandeckLocal[] locals, byte numberOfFandecks, byte[] creationDate, byte[] buffer, int vStart)
    {
        Utils.memset(buffer, (byte)0xFF);

        short totalRecords = 0;

        for (byte i = 0; i < numberOfFandecks; i ++)
        {
            totalRecords += locals[i].numColors;
        }

        StorageStructures.storageFandeckdHeader[] fandeckHeaders = Utils.allocateArray(StorageStructures.storageFandeckdHeader.class, numberOfFandecks);
        StorageStructures.storageKDTreeRecord[] kdTree = Utils.allocateArray(StorageStructures.storageKDTreeRecord.class, totalRecords);

        short kdIndex = 0;

        for (byte i = 0; i < numberOfFandecks; i ++)
        {
            Utils.memcpy(fandeckHeaders[i].libraryName, locals[i].libName, 10);
            Utils.memcpy(fandeckHeaders[i].uniqueID,  locals[i].GUID, 40);
            // The loop index becomes the fandeck id stored in each of its records.
            fandeckHeaders[i].internalId = i;
            fandeckHeaders[i].fandeckversion = locals[i].version;

            for (short j = 0; j < locals[i].numColors; j ++)
            {
                kdTree[kdIndex].checksum = 0;
                kdTree[kdIndex].dim = 0;
                kdTree[kdIndex].fandeckId = fandeckHeaders[i].internalId;
                // Link fields get a placeholder here; kdtree rewrites them for each node it
                // visits.
                kdTree[kdIndex].leftIndex = locals[i].numColors;
                Utils.memcpy(kdTree[kdIndex].name, locals[i].fandeckColors[j].name, 11);
                kdTree[kdIndex].point[0] = locals[i].fandeckColors[j].L;
                kdTree[kdIndex].point[1] = locals[i].fandeckColors[j].a;
                kdTree[kdIndex].point[2] = locals[i].fandeckColors[j].b;
                kdTree[kdIndex].reserved = 0;
                kdTree[kdIndex].rightIndex = locals[i].numColors;
                kdIndex ++;
            }
        }

        StorageStructures.storageAggregateHeaderHeader aggregateHeader = new StorageStructures.storageAggregateHeaderHeader();
        Utils.memcpy(aggregateHeader.creationDate, creationDate, 10);
        aggregateHeader.fandeckHeaderSize = (byte) StorageStructures.storageFandeckdHeader.sizeof();
        aggregateHeader.fileversion = 1;
        Utils.memcpy(aggregateHeader.illuminant, "D65/10".getBytes(), 10);
        aggregateHeader.numberOfFandecks = numberOfFandecks;
        aggregateHeader.numberOfRecords = totalRecords;
        aggregateHeader.recordSize = (byte) StorageStructures.storageKDTreeRecord.sizeof();


        // *** add to binary buffer
        globalNodeArray = kdTree;
        // Passing totalRecords marks missing children with an index one past the last record.
        kdtree((short) 0, (short) (totalRecords - 1), (byte)0, (short)totalRecords);

        int size = (short)StorageStructures.storageAggregateHeaderHeader.sizeof();

        System.arraycopy(aggregateHeader.getBytes(), 0, buffer, 0, size);
        for (int i = 0; i < numberOfFandecks; i ++)
        {
            System.arraycopy(fandeckHeaders[i].getBytes(), 0, buffer, size, StorageStructures.storageFandeckdHeader.sizeof());
            size += StorageStructures.storageFandeckdHeader.sizeof();
        }

        // Records start at 768, the 256*3 header area that CalculateBinaryBufferSize also
        // reserves.
        size = 768;
        for (short i = 0; i < totalRecords; i ++)
        {
            // Checksums are computed after kdtree so they cover the final dimension and link
            // fields.
            kdTree[i].checksum = CalculateChecksum(kdTree[i]);
            System.arraycopy(kdTree[i].getBytes(), 0, buffer, size, StorageStructures.storageKDTreeRecord.sizeof());
            size += StorageStructures.storageKDTreeRecord.sizeof();
        }
    }

}
