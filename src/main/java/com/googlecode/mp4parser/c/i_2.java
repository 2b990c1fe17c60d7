/*
 * Concatenates two long arrays into a new array, treating a null argument as empty.
 */
package com.googlecode.mp4parser.c;

public final class i_2
{
    public static long[] a(long[] inputArrayOne, long... inputArrayTwo)
    {
        if ( inputArrayOne == null )
        {
            inputArrayOne = new long[0];
        }
        if ( inputArrayTwo == null )
        {
            inputArrayTwo = new long[0];
        }

        // The length is the sum of both inputs: {1, 2} and {3} give {1, 2, 3}, and two nulls give
        // an empty array.
        long[] output = new long[inputArrayOne.length + inputArrayTwo.length];

        // combine the two arrays.
        System.arraycopy( inputArrayOne, 0, output, 0, inputArrayOne.length );
        System.arraycopy( inputArrayTwo, 0, output, inputArrayOne.length, inputArrayTwo.length );

        return output;
    }
}
