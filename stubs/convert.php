<?php
// Stand-in for the convert.php that TelreLiaCom calls beside its input files:
// php convert.php SOURCE TARGET writes the SOURCE image (any format GD reads) to TARGET as JPEG.
$image = imagecreatefromstring(file_get_contents($argv[1]));
if ($image === false) {
    fwrite(STDERR, "not an image: {$argv[1]}\n");
    exit(1);
}
imagejpeg($image, $argv[2], 90);
