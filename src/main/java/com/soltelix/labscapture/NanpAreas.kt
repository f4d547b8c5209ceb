package com.soltelix.labscapture

/**
 * Places of North American area codes, for the line under a typed number. The table is partial
 * on purpose and fails closed: an area code it does not hold names no place.
 */
object NanpAreas {
    private const val US = "🇺🇸"
    private const val CANADA = "🇨🇦"

    /**
     * Codes are split on single spaces. That is why each continued literal ends in a space, as in
     * "650 " followed by "657"; without it the two would merge into one code.
     */
    private fun region(flag: String, name: String, codes: String) =
        codes.split(' ').map { it to PhoneFormat.Place(flag, name) }

    /**
     * toMap keeps the last region when a code is listed twice. Looking up an unlisted code returns
     * null, so no place is shown.
     */
    val table: Map<String, PhoneFormat.Place> = listOf(
        region(US, "New York", "212 315 332 347 516 518 585 607 631 646 680 716 718 838 845 914 917 929 934"),
        region(US, "California", "209 213 279 310 323 341 350 408 415 424 442 510 530 559 562 619 626 628 650 " +
            "657 661 669 707 714 747 760 805 818 820 831 840 858 909 916 925 949 951"),
        region(US, "Texas", "210 214 254 281 325 346 361 409 430 432 469 512 682 713 726 737 806 817 830 832 " +
            "903 915 936 940 945 956 972 979"),
        region(US, "Florida", "239 305 321 324 352 386 407 448 561 645 656 727 728 754 772 786 813 850 863 904 941 954"),
        region(US, "Illinois", "217 224 309 312 331 447 464 618 630 708 730 773 779 815 847 861 872"),
        region(US, "Massachusetts", "339 351 413 508 617 774 781 857 978"),
        region(US, "Washington", "206 253 360 425 509 564"),
        region(US, "District of Columbia", "202 771"),
        region(CANADA, "Ontario", "226 249 289 343 365 382 416 437 519 548 613 647 683 705 742 753 807 905 942"),
        region(CANADA, "Quebec", "263 354 367 418 438 450 468 514 579 581 819 873"),
        region(CANADA, "British Columbia", "236 250 257 604 672 778"),
        region(CANADA, "Alberta", "368 403 587 780 825"),
    ).flatten().toMap()
}
