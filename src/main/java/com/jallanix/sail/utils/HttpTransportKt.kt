package com.jallanix.sail.utils
